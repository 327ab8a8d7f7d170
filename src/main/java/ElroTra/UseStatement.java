/*
 * Parses "USE" and then one name through NameParser, and writes it back as "USE " followed by that
 * name.
 */
package ElroTra;

/**
 * USE database.
 */
public class UseStatement extends QueryRequest {
	private String database;

	public UseStatement(SqlParser parser, SqlDialect dialect) throws Exception {
		super(parser.getContext());
		parser.expect("USE");
		NameParser name = new NameParser(parser);
		name.parse();
		database = name.getName();
	}

	public String getDatabase() {
		return database;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("USE ");
		// The name goes out through writeName, not as raw text.
		writer.writeName(database);
	}
}
