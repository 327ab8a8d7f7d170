package ElroTra;

// A DriverException raised by the execution of a statement.
public class StatementException extends DriverException {
	public StatementException(ErrorMessage error) {
		super(error);
	}

	public StatementException(ErrorMessage error, Throwable cause) {
		super(error, cause);
	}
}
