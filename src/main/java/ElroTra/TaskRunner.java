package ElroTra;

/**
 * Runs a WorkerTask for a session, its failure given as a driver error.
 */
public class TaskRunner {
	private final SessionContext session;
	private final WorkerTask task;

	public TaskRunner(SessionContext session, WorkerTask task) {
		this.session = session;
		this.task = task;
	}

	public void run(boolean wait) throws DriverException {
		try {
			task.run();
		} catch (DriverException e) {
			throw e;
		} catch (Exception e) {
			throw DriverExceptions.wrap(e);
		}
	}
}
