/*
 * Keeps one session's status over a shared SessionState. It seeds the variables the server answers
 * for, checks database names against the configured catalog, and picks the client charset from the
 * session variables. The activity and last-used time are only stored by their setters.
 */
package ElroTra;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class SessionStatusTracker implements SessionStatus {
	private final SessionState state;
	private final ServerConfig config;
	private final String clientKey;
	private final ConnectionServer server;
	private final Responder responder;
	private final ServerCatalog backend;
	private SessionActivity activity = SessionActivity.Idle;
	private long lastUsed;

	public SessionStatusTracker(SessionState state, ServerConfig config, String clientKey, ConnectionServer server, Responder responder, ServerCatalog backend) {
		this.state = state;
		this.config = config;
		this.clientKey = clientKey;
		this.server = server;
		this.responder = responder;
		this.backend = backend;
	}

	// The variables the server itself answers for.
	@Override
	public void initializeServerVars(ServerCatalog catalog) {
		// Overwrites any earlier value under these keys; state.variables must already be set, or
		// this throws NullPointerException.
		state.variables.put("hostname", catalog.getHostName());
		state.variables.put("connection_id", clientKey);
	}

	@Override
	public boolean hasDatabase(String name) {
		// Looks in the configured catalog, not in the session's own database; a null lookup means
		// no such database.
		return config.catalog.getDatabase(name) != null;
	}

	// The charset of the client's text: character_set_client (SET NAMES).
	@Override
	public Charset getCharset() {
		String name = state.variables.get("character_set_client");
		// Matched without case: latin1 gives ISO-8859-1 and ascii gives US-ASCII. Anything else
		// gives TextEncoding.DEFAULT, including the utf8mb4 default and an unset name.
		return "latin1".equalsIgnoreCase(name) ? StandardCharsets.ISO_8859_1 : "ascii".equalsIgnoreCase(name) ? StandardCharsets.US_ASCII : TextEncoding.DEFAULT;
	}

	@Override
	public void setActivity(SessionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void setLastUsed(long time) {
		lastUsed = time;
	}

	@Override
	public Responder getResponder() {
		return responder;
	}
}
