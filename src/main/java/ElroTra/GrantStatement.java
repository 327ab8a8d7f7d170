/*
 * Parses GRANT into upper-cased privilege names, a target object, an account and any trailing
 * options, and writes them back as SQL. The package-private constructor does the shared parse and
 * takes the keyword that precedes the account as a parameter. The public constructor uses "TO" and
 * then keeps whatever text remains as options.
 */
package ElroTra;

/**
 * GRANT privileges ON object TO user[@host] [...]. GRANT has been read.
 */
public class GrantStatement extends QueryRequest {
	protected ObjectList<String> privileges = new ObjectList<String>();
	protected String object;
	protected String user;
	protected String host;
	protected String options = "";

	public GrantStatement(SqlParser parser) throws Exception {
		this(parser, "TO");
		options = parser.rest();
	}

	GrantStatement(SqlParser parser, String to) throws Exception {
		super(parser.getContext());
		StringBuilder privilege = new StringBuilder();
		// The tokens before ON make up the privileges. A comma closes one privilege, and other
		// tokens are joined by single spaces, so "select, all privileges ON" gives ["SELECT", "ALL
		// PRIVILEGES"].
		while (!parser.current().equalsText("ON")) {
			if (parser.atEnd())
				throw parser.unexpected();
			Token token = parser.next();
			if (token.equalsText(",")) {
				privileges.add(privilege.toString());
				privilege.setLength(0);
			} else {
				privilege.append(privilege.length() > 0 ? " " : "").append(token.text.toUpperCase());
			}
		}
		privileges.add(privilege.toString());
		parser.expect("ON");
		StringBuilder target = new StringBuilder();
		while (!parser.current().equalsText(to)) {
			if (parser.atEnd())
				throw parser.unexpected();
			// Token texts are concatenated with no separator, so the tokens "db", ".", "*" give
			// "db.*".
			target.append(parser.next().text);
		}
		object = target.toString();
		parser.expect(to);
		NameParser np = new NameParser(parser);
		np.parse();
		user = np.getName();
		host = np.getHost();
	}

	public ObjectList<String> getPrivileges() {
		return privileges;
	}

	/**
	 * The object the privileges are on, as in "*.*" or "db.*".
	 */
	public String getObject() {
		return object;
	}

	public String getUser() {
		return user;
	}

	public String getHost() {
		return host;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writeGrant(writer, "GRANT ", " TO ");
	}

	void writeGrant(QueryWriter writer, String verb, String to) {
		writer.write(verb + String.join(", ", privileges) + " ON " + object + to);
		AlterStatement.writeAccount(writer, user, host);
		// Options are written only when there are some, preceded by a single space.
		writer.write(options.length() > 0 ? " " + options : "");
	}
}
