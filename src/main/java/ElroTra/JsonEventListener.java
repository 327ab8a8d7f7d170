package ElroTra;

/**
 * The events JsonTokenizer fires while it reads a JSON document.
 */
public interface JsonEventListener {
	public void onDocumentStart();
	public void onStartName(String name);
	public void onValue(String text);
	public void onEndName(String name);
	public void onEvent(int type, String text);
	public void onNumber(String text);
	public void onComment(String text);
	public void onDocumentEnd();
}
