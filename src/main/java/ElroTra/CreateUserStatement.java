/*
 * Parses CREATE USER into an account name, a host, an optional password and an IF NOT EXISTS flag,
 * and writes the statement back. Password parsing and account writing are shared with
 * AlterStatement.
 */
package ElroTra;

/**
 * CREATE USER [IF NOT EXISTS] user[@host] [IDENTIFIED [WITH plugin] BY 'password']. CREATE has been read.
 */
public class CreateUserStatement extends QueryRequest {
	private String name;
	private String host;
	private String password;
	private boolean ifNotExists;

	public CreateUserStatement(SqlParser parser) throws Exception {
		super(parser.getContext());
		parser.expect("USER");
		if (parser.accept("IF")) {
			parser.expect("NOT");
			parser.expect("EXISTS");
			ifNotExists = true;
		}
		NameParser np = new NameParser(parser);
		np.parse();
		name = np.getName();
		host = np.getHost();
		password = AlterStatement.parsePassword(parser);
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

	public boolean isIfNotExists() {
		return ifNotExists;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("CREATE USER " + (ifNotExists ? "IF NOT EXISTS " : ""));
		AlterStatement.writeAccount(writer, name, host);
		// The password is written as the SQL literal of a STRING TypedValue, so its quoting comes
		// from TypedValue.toSql. With no password the IDENTIFIED clause is left out.
		if (password != null)
			writer.write(" IDENTIFIED BY " + new TypedValue(ValueType.STRING, password).toSql());
	}
}
