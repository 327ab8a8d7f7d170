package ElroTra;

/**
 * What a StatementHandler works with for one statement: the session, the
 * statement, the rows it gives, its response, and the paging token.
 */
public class RequestContext {
	private final SessionContext session;
	private final Object query;
	private final RowWriter results = new RowWriter();
	private final ResponseContext response;
	private final TokenStore tokenStore = new TokenStore();
	private String token;
	private ResultSink writer;
	private Execution execution;

	public RequestContext(SessionContext session, Object query, PropertyMap inputs) {
		this.session = session;
		this.query = query;
		this.response = new ResponseContext(results, inputs);
	}

	/** "connection": the session; "query": the statement. */
	public Object get(String name) {
		if (name.equals("connection"))
			return session;
		if (name.equals("query"))
			return query;
		return null;
	}

	public SessionContext getSettings() {
		return session;
	}

	public RowWriter getResults() {
		return results;
	}

	/** Writes rows into the results from the statement's threads. */
	public synchronized ResultSink getWriter() {
		if (writer == null)
			writer = new ResultSink(this, results);
		return writer;
	}

	/** Runs the statement's tasks; kept from one page to the next. */
	public synchronized Execution getExecution() {
		if (execution == null)
			execution = new Execution(session, getWriter());
		return execution;
	}

	public ResponseContext getResponse() {
		return response;
	}

	/** Whether this run reads a following page of the result. */
	public boolean hasToken() {
		return token != null;
	}

	public String getToken() {
		return token;
	}

	public TokenStore getTokenStore() {
		return tokenStore;
	}

	/** Takes the token the last run stored; false when there is none. */
	boolean nextPage() {
		token = tokenStore.takeNextToken();
		return token != null;
	}
}
