package ElroTra;

import java.util.List;

/**
 * One request a TaskRunner runs.
 */
public interface WorkerTask {
	public void run() throws Exception;

	public List<TaskResult> getResults() throws Exception;

	public String describe();
}
