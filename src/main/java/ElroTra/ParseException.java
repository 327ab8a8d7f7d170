package ElroTra;

// A coded error from parsing or from setting a value; unchecked.
public class ParseException extends RuntimeException {
	private final int code;

	public ParseException(int code, String message) {
		this(null, code, message);
	}

	public ParseException(Exception cause, int code, String message) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
