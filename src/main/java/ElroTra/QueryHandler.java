package ElroTra;

// Runs the statements of COM_QUERY that go to a database.
final class QueryHandler extends DatabaseResolver {
	QueryHandler(ClientConnection connection, ClientSession session) {
		super(connection, session);
	}
}
