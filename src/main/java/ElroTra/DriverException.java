package ElroTra;

// The driver's error: a coded ErrorMessage, unchecked so that every layer may throw it.
public class DriverException extends RuntimeException {
	private final ErrorMessage error;
	private boolean retryable = true;

	public DriverException(ErrorMessage error) {
		this(error, null);
	}

	public DriverException(ErrorMessage error, Throwable cause) {
		super(error.getMessage(), cause);
		this.error = error;
	}

	public ErrorMessage getError() {
		return error;
	}

	public int getCode() {
		return error.getCode();
	}

	public boolean isRetryable() {
		return retryable;
	}

	public DriverException setRetryable(boolean retryable) {
		this.retryable = retryable;
		return this;
	}
}
