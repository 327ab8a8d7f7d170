package ElroTra;

// What a ReaderParser reports: each value with its record's line, and each record's end.
public interface ReaderCallback {
	void onValue(int line, String value, byte[] valueBytes);

	void onPosition(int line);
}
