/*
 * Parses CREATE DATABASE or CREATE SCHEMA into a name, an IF NOT EXISTS flag and the remaining
 * option text, and writes it back as SQL.
 */
package ElroTra;

/**
 * CREATE DATABASE | SCHEMA [IF NOT EXISTS] name [options]. CREATE has been read.
 */
public class CreateDatabaseStatement extends QueryRequest {
	private String name;
	private boolean ifNotExists;
	private String options;

	public CreateDatabaseStatement(SqlParser parser) throws Exception {
		super(parser.getContext());
		// Either keyword is accepted, but write always emits DATABASE.
		if (!parser.accept("SCHEMA"))
			parser.expect("DATABASE");
		if (parser.accept("IF")) {
			parser.expect("NOT");
			parser.expect("EXISTS");
			ifNotExists = true;
		}
		NameParser np = new NameParser(parser);
		np.parse();
		name = np.getName();
		// Everything after the name is kept as raw text. An empty rest writes nothing extra;
		// otherwise the text follows a single space.
		options = parser.rest();
	}

	public String getName() {
		return name;
	}

	public boolean isIfNotExists() {
		return ifNotExists;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("CREATE DATABASE " + (ifNotExists ? "IF NOT EXISTS " : ""));
		writer.writeName(name);
		writer.write(options.length() > 0 ? " " + options : "");
	}
}
