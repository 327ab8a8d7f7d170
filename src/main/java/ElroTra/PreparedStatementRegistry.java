package ElroTra;

import java.util.Hashtable;

// The prepared statements of one session by statement id.
class PreparedStatementRegistry {
	private final Hashtable<Long, PreparedQuery> statements = new Hashtable<Long, PreparedQuery>();
	private long lastId;

	public PreparedQuery find(long id) {
		return statements.get(id);
	}

	public long add(PreparedQuery statement) {
		statements.put(++lastId, statement);
		return lastId;
	}

	public void remove(long id) {
		statements.remove(id);
	}
}
