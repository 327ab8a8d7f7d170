package ElroTra;

/**
 * Ids of the driver's log messages.
 */
public class LogMessageIds {
	public static final String INFO = "INFO";
	/**
	 * Same string as INFO, so these two ids cannot be told apart in the log.
	 */
	public static final String CONSUMED_CAPACITY = INFO;
}
