package ElroTra;

/**
 * What a WorkerTask hands back beside its rows; ScanPaginator gives none.
 */
public class TaskResult {
}
