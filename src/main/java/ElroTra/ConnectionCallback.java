package ElroTra;

/** The events a ConnectionEngine reports to its owner. */
public interface ConnectionCallback {
	/** A server reply: the command, its reply code and text. */
	void onStatus(String command, int status, String message);

	/** A file listed (write false) or sent or fetched: its path, "file" or "directory", size, and its directory or "binary". */
	void onTransfer(String path, String type, boolean write, long size, String mode);

	/**
	 * Reported after each login with a running count, starting at 1 in ConnectionEngine.
	 */
	void onSession(int sessionId);

	void onMessage(int code, String message);

	/**
	 * Codes 100 to 107 come from ConnectionEngine. A failed transfer also rethrows after this.
	 */
	void onError(int code, String message);

	/** A block of a transfer: the bytes, remote path, local path, "put" or "get"; cancel[0] stops the transfer. */
	void onData(byte[] data, String remotePath, String localPath, String direction, boolean[] cancel);

	/**
	 * With verbose set, each command sent, trimmed.
	 */
	void onText(String message);

	void onClient(int clientId);

	void onBlock(int state, long sequence, int id, byte[] value);
}
