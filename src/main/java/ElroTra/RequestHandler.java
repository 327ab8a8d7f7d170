package ElroTra;

public interface RequestHandler {
	// The protocol handler of a client that has just connected.
	ProtocolHandler open(ConnectionServer server, String clientKey, EventLogger logger);
}
