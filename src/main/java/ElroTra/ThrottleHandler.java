package ElroTra;

/**
 * Retries a request that the service refused with one of the request's
 * throttling error types: at most MaximumRequestRetries times, waiting
 * RetryWaitTime milliseconds before each.
 */
public class ThrottleHandler {
	private final HttpRequest request;
	private final int maxRetries;
	private final int waitTime;

	public ThrottleHandler(HttpRequest request, SessionContext context) {
		this.request = request;
		this.maxRetries = context.getInt("MaximumRequestRetries", 4);
		this.waitTime = context.getInt("RetryWaitTime", 2000);
	}

	/** Whether to send the request again after the error type given; waits first. */
	public boolean retry(String errorType, int attempt) {
		if (attempt > maxRetries || !ConfigUtils.contains(request.getErrorCodes(), errorType, false))
			return false;
		try {
			Thread.sleep(waitTime);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}
}
