package ElroTra;

// A DriverException raised by reading or writing result data.
public class DataException extends DriverException {
	public DataException(ErrorMessage error) {
		super(error);
	}

	public DataException(ErrorMessage error, Throwable cause) {
		super(error, cause);
	}
}
