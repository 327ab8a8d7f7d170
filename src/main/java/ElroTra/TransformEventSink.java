package ElroTra;

// What a TemplateEngine reports: warnings with a code, and the progress of each transform.
public interface TransformEventSink {
	void onWarning(int code, String text);

	void onProgress(long srcProcessed, int percOutputSize);
}
