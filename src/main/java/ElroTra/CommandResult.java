package ElroTra;

// The reply to one command.
interface CommandResult {
	/**
	 * Runs the command this result belongs to.
	 */
	void execute();

	// The number of results (rows or affected rows), or -1 when there is nothing to count.
	long getResultCount();
}
