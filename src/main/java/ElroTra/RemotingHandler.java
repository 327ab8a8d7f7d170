package ElroTra;

// Makes the MySQL session of each client, with its own ServerConfig over the server's catalog.
public class RemotingHandler implements RequestHandler {
	@Override
	public ProtocolHandler open(ConnectionServer server, String clientKey, EventLogger logger) {
		ClientSession session = new ClientSession(server, clientKey, logger);
		session.initialize(new ServerConfig(server.getBackend(), server.getAuthOptions()));
		return session;
	}
}
