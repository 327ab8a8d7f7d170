package ElroTra;

/**
 * Error in a query or in the expressions of a query, with its code.
 */
public class QueryException extends Exception {
	private final int code;

	public QueryException(String message) {
		this(0, message);
	}

	public QueryException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
