package ElroTra;

// A statement names a database, or a prepared statement, that does not exist.
public class DatabaseException extends QueryException {
	public DatabaseException(String message) {
		super(1049, message);
	}
}
