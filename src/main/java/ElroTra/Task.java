package ElroTra;

/**
 * A unit of work an Execution schedules on its threads.
 */
public interface Task {
	public String getName();

	public void execute(Execution execution) throws DriverException;
}
