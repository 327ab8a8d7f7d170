package ElroTra;

/** The ConnectionListenerAdapter's listener: the ConnectionCallback events under their reported names. */
public interface ConnectionListener {
	void statusChanged(String infoMsg, int status, String message);

	void transferReported(String infoMsg, String type, boolean write, long size, String mode);

	void sessionReported(int sessionId);

	void messageReported(int code, String message);

	void errorReported(int code, String message);

	void dataReceived(byte[] message, String value2, String value3, String value4, boolean[] value5);

	void textReceived(String message);

	void clientReported(int clientId);

	void blockReceived(int state, long sequence, int id, byte[] value);
}
