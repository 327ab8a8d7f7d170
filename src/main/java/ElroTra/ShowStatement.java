package ElroTra;

/**
 * SHOW [FULL] [GLOBAL | SESSION] what [name] [FROM | IN name [FROM | IN database] | FOR user] [LIKE 'pattern' | WHERE condition],
 * as in SHOW DATABASES, SHOW FULL TABLES FROM db, SHOW COLUMNS FROM t, SHOW VARIABLES LIKE 'x', SHOW CREATE TABLE t.
 */
public class ShowStatement extends QueryRequest {
	private boolean full;
	private String scope;
	private String kind;
	private String target;
	private String database;
	private String like;
	private String user;
	private String host;

	public ShowStatement(SqlParser parser, SqlDialect dialect) throws Exception {
		super(parser.getContext());
		parser.expect("SHOW");
		full = parser.accept("FULL");
		if (parser.current().equalsText("GLOBAL") || parser.current().equalsText("SESSION"))
			scope = parser.next().text.toUpperCase();
		StringBuilder words = new StringBuilder();
		boolean create = parser.current().equalsText("CREATE");
		while (parser.current().type == TokenType.Identifier && !parser.current().equalsText("FROM") && !parser.current().equalsText("FOR")
				&& !parser.current().equalsText("IN") && !parser.current().equalsText("LIKE") && !parser.current().equalsText("WHERE")) {
			if (create && words.indexOf(" ") > 0) {
				target = name(parser);
				break;
			}
			words.append(words.length() > 0 ? " " : "").append(parser.next().text.toUpperCase());
		}
		kind = words.toString();
		if (kind.length() == 0)
			throw parser.unexpected();
		if (parser.accept("FOR")) {
			NameParser account = new NameParser(parser);
			account.parse();
			user = account.getName();
			host = account.getHost();
		} else if (parser.accept("FROM") || parser.accept("IN")) {
			target = name(parser);
			if (parser.accept("FROM") || parser.accept("IN"))
				database = name(parser);
		}
		if (parser.accept("LIKE"))
			like = parser.next().text;
		else if (parser.accept("WHERE"))
			condition = ExpressionParser.parseCondition(parser, parser.getContext());
	}

	private static String name(SqlParser parser) {
		NameParser name = new NameParser(parser);
		name.parse();
		return name.getName();
	}

	/**
	 * The account of SHOW GRANTS FOR user[@host], or null.
	 */
	public String getUser() {
		return user;
	}

	public String getHost() {
		return host;
	}

	public boolean isFull() {
		return full;
	}

	/**
	 * GLOBAL, SESSION or null.
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * What is shown, in upper case: DATABASES, TABLES, COLUMNS, VARIABLES, CREATE TABLE, ...
	 */
	public String getKind() {
		return kind;
	}

	/**
	 * The object named (the table of SHOW COLUMNS FROM t, the database of SHOW TABLES FROM db), or null.
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * The database of SHOW COLUMNS FROM t FROM db, or null.
	 */
	public String getDatabase() {
		return database;
	}

	/**
	 * The LIKE pattern, or null.
	 */
	public String getLike() {
		return like;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("SHOW " + (full ? "FULL " : "") + (scope != null ? scope + " " : "") + kind);
		if (target != null && kind.startsWith("CREATE")) {
			writer.write(" ");
			writer.write(target);
		} else if (target != null) {
			writer.write(" FROM ");
			writer.write(target);
		}
		if (user != null) {
			writer.write(" FOR ");
			AlterStatement.writeAccount(writer, user, host);
		}
		if (database != null)
			writer.write(" FROM " + database);
		if (like != null)
			writer.write(" LIKE " + new TypedValue(ValueType.STRING, like).toSql());
		if (condition != null) {
			writer.write(" WHERE ");
			writer.writeCondition(condition, false);
		}
	}
}
