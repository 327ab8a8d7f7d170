package ElroTra;

// What a ScriptParser reports: each name it reads, and each result it puts out.
public interface ScriptEventHandler {
	void onEvent(int type, String id);

	void onOutput(String type, byte[] data);
}
