package ElroTra;

/**
 * Parses a name: dotted parts (a.b.c), or a MySQL account 'user'@'host'.
 */
public class NameParser {
	private final SqlParser parser;
	private String[] parts;
	private String host;

	public NameParser(SqlParser parser) {
		this.parser = parser;
	}

	public void parse() {
		ObjectList<String> names = new ObjectList<String>();
		do {
			Token token = parser.current();
			if (token.type != TokenType.Identifier && token.type != TokenType.Str || token.type == TokenType.Identifier
					&& !token.quoted && ExpressionParser.isReserved(token))
				throw parser.unexpected();
			names.add(parser.next().text);
		} while (parser.accept("."));
		parts = names.toArray(new String[names.size()]);
		if (parser.accept("@")) {
			host = parser.next().text;
		} else if (parser.current().type == TokenType.Identifier && parser.current().text.startsWith("@")
				&& !parser.current().text.startsWith("@@")) {
			host = parser.next().text.substring(1);
		}
	}

	/**
	 * The name, its parts joined with dots.
	 */
	public String getName() {
		return String.join(".", parts);
	}

	public String[] getParts() {
		return parts;
	}

	/**
	 * The host of a MySQL account, or null.
	 */
	public String getHost() {
		return host;
	}
}
