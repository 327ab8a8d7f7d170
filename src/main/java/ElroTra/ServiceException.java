package ElroTra;

// A DriverException raised by a call to the service.
public class ServiceException extends DriverException {
	public ServiceException(ErrorMessage error) {
		super(error);
	}

	public ServiceException(ErrorMessage error, Throwable cause) {
		super(error, cause);
	}
}
