package ElroTra;

/**
 * A queued piece of output, written into its context when executed.
 */
abstract class WriteTask {
	protected WriteContext context;

	public WriteTask(WriteContext context) {
		this.context = context;
	}

	/**
	 * @return the length of the output, -1 if not known before execute
	 */
	public abstract long getLength();

	public abstract void execute() throws RuntimeException;
}
