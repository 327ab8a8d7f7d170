package ElroTra;

/**
 * Work that writes rows into an Execution's results.
 */
public interface ResultProducer {
	public void execute(ResultSink results) throws DriverException;
}
