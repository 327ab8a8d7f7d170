package ElroTra;

// The connection a command handler resolves its names on.
class ResolverHelper {
	final ClientConnection connection;

	public ResolverHelper(ClientConnection connection) {
		this.connection = connection;
	}
}
