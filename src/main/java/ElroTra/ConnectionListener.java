/*
 * Receives connection events as plain values, with one method for each kind of event.
 */
package ElroTra;

/** The ConnectionListenerAdapter's listener: the ConnectionCallback events under their reported names. */
public interface ConnectionListener {
	void statusChanged(String command, int status, String message);

	void transferReported(String path, String type, boolean write, long size, String mode);

	void sessionReported(int sessionId);

	void messageReported(int code, String message);

	void errorReported(int code, String message);

	/**
	 * cancel is an array, so a listener can set an element of it and the caller sees the change
	 * after the call returns.
	 */
	void dataReceived(byte[] data, String remotePath, String localPath, String direction, boolean[] cancel);

	void textReceived(String message);

	void clientReported(int clientId);

	void blockReceived(int state, long sequence, int id, byte[] value);
}
