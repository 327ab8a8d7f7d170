package ElroTra;

// A prepared statement: its parameters, the long data sent for them, their types, database and statement.
class PreparedQuery {
	public ParameterMarker[] parameters;
	public Object[] arrayData;
	// The parameter types last bound: a re-execution does not send them again.
	public int[] types;
	public Database database;
	public SqlStatement statement;

	PreparedQuery(SqlStatement statement, Database database) {
		this.statement = statement;
		this.database = database;
		this.parameters = statement.getRequest().getParameters().toArray(new ParameterMarker[0]);
		this.arrayData = new Object[parameters.length];
		this.types = new int[parameters.length];
	}
}
