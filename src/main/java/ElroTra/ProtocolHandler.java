package ElroTra;

// One client's protocol, fed by the ConnectionServer: the greeting on connect, then each read.
interface ProtocolHandler {
	void sendHandshake();

	void receiveData(byte[] data, int offset, int length);
}
