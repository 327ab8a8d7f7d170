package ElroTra;

// The engine side of ProgressHandler, as the FileEntry calls it.
public interface ProgressCallback {
	void notifyProgress(int percent);
}
