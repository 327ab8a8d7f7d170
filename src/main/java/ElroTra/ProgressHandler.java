package ElroTra;

// What a FileEntry reports while it packs its data: the share done, in percent.
public interface ProgressHandler {
	void onProgress(int percent);
}
