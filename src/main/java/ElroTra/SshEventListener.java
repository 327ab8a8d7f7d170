package ElroTra;

/** The events an SshConnection reports to its owner. */
public interface SshEventListener {
	void onStatus(int code, String message);

	void onError(String command, int code, String message);

	void onWarning(int code, String message);

	void onEvent(int code, String extID, String uuid, String message);

	void onMessage(int code, String extID, String uuid, String firstEmail, String email);

	void onNotice(int code, String extID, String desc);

	void onList(String return_data[]);

	void onListing(String info, String host, String parentDir, String children[], boolean downloadComplete);

	/** The server's host key: its bytes, host, key type, fingerprint, known-hosts file, state; accept[0] says whether to go on. */
	void onKeyData(byte key[], String host, String keyType, String fingerprint, String knownHostsFile, String state, boolean accept[]);

	void onDebug(String str);

	void onNames(int code, String fName, String basePath, String content, String format_program[]);

	void onBlock(int code, String k1, String k2, String q3, long v1, int v2, byte v3[]);
}
