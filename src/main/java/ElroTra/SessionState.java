package ElroTra;

class SessionState {
	public SessionVariables variables;
	// The database in use (at login or by USE).
	public Database database;
	// A database every statement of the session goes to, whatever it names (none is set here).
	public Database defaultDatabase;
}
