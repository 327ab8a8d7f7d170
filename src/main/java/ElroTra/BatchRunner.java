package ElroTra;

/**
 * What runs a batch (BatchExecutor), as the batch's execute takes it.
 */
public interface BatchRunner {
}
