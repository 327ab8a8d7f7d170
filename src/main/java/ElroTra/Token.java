package ElroTra;

/**
 * SQL token: its kind, its text (unquoted) and its position in the statement.
 */
public class Token {
	public static final Token SEPARATOR = new Token(TokenType.Operator, ".", -1, false);

	public final TokenType type;
	public final String text;
	public final int position;

	/**
	 * True for a quoted identifier.
	 */
	final boolean quoted;

	public Token(TokenType type, String text, int position, boolean quoted) {
		this.type = type;
		this.text = text;
		this.position = position;
		this.quoted = quoted;
	}

	public boolean hasText() {
		return text != null && text.length() > 0;
	}

	/**
	 * Whether the token is the keyword, operator or name given (case-insensitive; never a string or quoted name).
	 */
	public boolean equalsText(String value) {
		return type != TokenType.Str && !quoted && text.equalsIgnoreCase(value);
	}

	public boolean equalsValue(Object value) {
		return value != null && equalsText(value.toString());
	}

	@Override
	public String toString() {
		return text;
	}
}
