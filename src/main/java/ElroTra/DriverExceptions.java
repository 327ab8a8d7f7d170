package ElroTra;

// Makes DriverExceptions from error messages and from other exceptions.
public class DriverExceptions {
	public static DriverException create(ErrorMessage error) {
		return error.getSource() == ErrorSource.SQL ? new SqlDriverException(error) : new DriverException(error);
	}

	public static DriverException wrap(Exception e, ErrorMessage error) {
		return new DriverException(error, e);
	}

	// A DriverException stays as it is; any other error becomes one with its message.
	public static DriverException wrap(Throwable e) {
		if (e instanceof DriverException)
			return (DriverException) e;
		int code = e instanceof ParseException ? ((ParseException) e).getCode() : 0;
		return new DriverException(new ErrorMessage.Builder().code(code).message(ConfigUtils.getMessage(e)).build(), e);
	}

	public static String getErrorCode(Throwable e) {
		return e instanceof DriverException ? String.valueOf(((DriverException) e).getCode()) : "";
	}
}
