/*
 * Parses and writes back ALTER DATABASE or ALTER USER. The constructor consumes tokens in a fixed
 * order: the kind, then the name and optional host through NameParser, then, for a user only, the
 * optional IDENTIFIED clause. All remaining text is kept unparsed as options. write rebuilds the
 * statement from these fields and appends the options verbatim.
 */
package ElroTra;

/**
 * ALTER DATABASE name options, or ALTER USER user[@host] [IDENTIFIED [WITH plugin] BY 'password'] [options].
 * ALTER has been read.
 */
public class AlterStatement extends QueryRequest {
	private ObjectKind kind;
	private String name;
	private String host;
	private String password;
	private String options;

	public AlterStatement(SqlParser parser) throws Exception {
		super(parser.getContext());
		// Anything other than USER must be DATABASE, which expect requires.
		kind = parser.accept("USER") ? ObjectKind.USER : null;
		if (kind == null) {
			parser.expect("DATABASE");
			kind = ObjectKind.DATABASE;
		}
		NameParser np = new NameParser(parser);
		np.parse();
		name = np.getName();
		host = np.getHost();
		if (kind == ObjectKind.USER)
			password = parsePassword(parser);
		// The rest of the statement is stored as text, and write adds it after a space only when
		// it is not empty.
		options = parser.rest();
	}

	/**
	 * Parses [IDENTIFIED [WITH plugin] BY 'password'] and returns the password.
	 */
	static String parsePassword(SqlParser parser) {
		if (!parser.accept("IDENTIFIED"))
			return null;
		// The plugin name after WITH is read and discarded, so only the password is kept.
		if (parser.accept("WITH"))
			parser.next();
		parser.expect("BY");
		return parser.next().text;
	}

	static void writeAccount(QueryWriter writer, String name, String host) {
		// The account name and host are written as string literals through TypedValue, joined by @
		// only when a host was given.
		writer.write(new TypedValue(ValueType.STRING, name).toSql());
		if (host != null)
			writer.write("@" + new TypedValue(ValueType.STRING, host).toSql());
	}

	public ObjectKind getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("ALTER " + kind.name() + " ");
		if (kind == ObjectKind.USER)
			writeAccount(writer, name, host);
		else
			writer.writeName(name);
		// The password is written back without any WITH plugin part, since the plugin was not
		// stored.
		if (password != null)
			writer.write(" IDENTIFIED BY " + new TypedValue(ValueType.STRING, password).toSql());
		writer.write(options.length() > 0 ? " " + options : "");
	}
}
