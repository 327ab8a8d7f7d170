/*
 * Sends a protocol handler's packets to one client through the ConnectionServer and draws sequence
 * numbers from that client's ServerInfo.
 */
package ElroTra;

class ConnectionResponder implements Responder {
	private final String clientKey;
	private final ConnectionServer server;
	private final ServerInfo serverInfo;

	public ConnectionResponder(String clientKey, ConnectionServer server, ServerInfo serverInfo) {
		this.clientKey = clientKey;
		this.server = server;
		this.serverInfo = serverInfo;
	}

	@Override
	public void send(byte[] data) {
		server.send(clientKey, data, 0, data.length);
	}

	@Override
	public byte nextSequence() {
		// The advanced number is stored before it is returned, so the next call continues from it.
		serverInfo.setSequence(Packet.nextSequence(serverInfo.getSequence()));
		return serverInfo.getSequence();
	}
}
