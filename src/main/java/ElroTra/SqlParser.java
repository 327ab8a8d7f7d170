package ElroTra;

import java.util.ArrayList;

/**
 * Reads a SQL statement as tokens and parses it into the statement model. The token cursor is used by
 * the statement parsers and by the dialect hooks: current() is the token at hand, next() consumes it.
 */
public class SqlParser {
	/**
	 * Error code of a syntax error (the MySQL code of a parse error).
	 */
	static final int SYNTAX_ERROR = 1064;

	private final String sql;
	private final ArrayList<Token> tokens = new ArrayList<Token>();
	private final ParserContext context;
	final ObjectList<ParameterMarker> parameters = new ObjectList<ParameterMarker>();
	/**
	 * Index into tokens; next() stops it at the final End token, so current() never leaves the
	 * list.
	 */
	private int index;

	public SqlParser(String sql) {
		this(sql, null);
	}

	public SqlParser(String sql, SqlDialect dialect) {
		this.sql = sql;
		this.context = new ParserContext(dialect);
		tokenize();
	}

	public ParserContext getContext() {
		return context;
	}

	public SqlDialect getDialect() {
		return context.getDialect();
	}

	// ------------------------------------------------------------------ cursor

	public Token current() {
		return tokens.get(index);
	}

	public Token peek() {
		return current();
	}

	/**
	 * Consumes the current token and returns it.
	 */
	public Token next() {
		Token token = current();
		// At End the cursor stays put, so repeated next() calls keep returning the End token, and
		// loops must test atEnd or the token type.
		if (index < tokens.size() - 1)
			index++;
		return token;
	}

	public void advance() {
		next();
	}

	Token previous() {
		return index > 0 ? tokens.get(index - 1) : null;
	}

	/**
	 * Consumes the current token, which must be the given keyword or operator.
	 */
	public void expect(String text) {
		if (!current().equalsText(text))
			throw error("Expected " + text + " but found " + describe(current()) + " at position " + position());
		next();
	}

	public int mark() {
		return index;
	}

	public void reset(int marker) {
		index = marker;
	}

	public void rewind() {
		index = 0;
	}

	/**
	 * Position (character offset) of the current token in the statement.
	 */
	public int position() {
		return current().position;
	}

	public ParseException error(String message) {
		return new ParseException(SYNTAX_ERROR, message);
	}

	ParseException unexpected() {
		return error("Unexpected " + describe(current()) + " at position " + position());
	}

	private static String describe(Token token) {
		return token.type == TokenType.End ? "end of statement" : "token " + token.text;
	}

	boolean atEnd() {
		// A semicolon also ends the statement for rest(), which leaves it for parse to accept.
		return current().type == TokenType.End || current().equalsText(";");
	}

	/**
	 * Consumes the keyword if it is the current token.
	 */
	boolean accept(String text) {
		if (!current().equalsText(text))
			return false;
		next();
		return true;
	}

	/**
	 * Consumes the rest of the statement and returns it as text.
	 */
	String rest() {
		StringBuilder text = new StringBuilder();
		while (!atEnd()) {
			Token token = next();
			text.append(text.length() > 0 ? " " : "");
			// Tokens are joined with single spaces, so a.b comes back as a . b. String tokens are
			// requoted as SQL string literals, because the lexer removed their quotes and escapes.
			text.append(token.type == TokenType.Str ? new TypedValue(ValueType.STRING, token.text).toSql() : token.text);
		}
		return text.toString();
	}

	void addParameter(ParameterMarker parameter) {
		parameters.add(parameter);
	}

	// --------------------------------------------------------------- statements

	/**
	 * Parses the statement: the dialect's statements first, then SELECT, INSERT, UPDATE, DELETE, EXEC.
	 */
	public QueryRequest parse() throws Exception {
		QueryRequest statement = null;
		// A dialect returns null to pass; a non-null statement skips the built-in ones.
		if (getDialect() != null)
			statement = getDialect().parseStatement(this);
		if (statement == null)
			statement = parseStatement();
		accept(";");
		if (current().type == TokenType.Comment)
			next();
		if (current().type != TokenType.End)
			throw unexpected();
		statement.parameters = parameters;
		// A statement that arrives without a context gets the parser's own.
		if (statement.context == null)
			statement.context = context;
		return statement;
	}

	private QueryRequest parseStatement() throws Exception {
		Token token = current();
		if (token.equalsText("SELECT") || token.type == TokenType.Open)
			return QueryParser.parseQuery(this);
		if (token.equalsText("INSERT"))
			return new InsertStatement(this, getDialect());
		if (token.equalsText("UPDATE"))
			return new UpdateStatement(this, getDialect());
		if (token.equalsText("DELETE"))
			return new DeleteStatement(this, getDialect());
		if (token.equalsText("EXEC") || token.equalsText("EXECUTE"))
			return new ExecStatement(this, getDialect());
		throw unexpected();
	}

	// ------------------------------------------------------------------- lexer

	private void tokenize() {
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '-' && sql.startsWith("--", i) || c == '#') {
				while (i < n && sql.charAt(i) != '\n')
					i++;
			} else if (sql.startsWith("/*", i)) {
				int end = sql.indexOf("*/", i + 2);
				if (end < 0)
					throw new ParseException(SYNTAX_ERROR, "Unterminated comment at position " + i);
				if (sql.startsWith("/*!", i))
					tokens.add(new Token(TokenType.Comment, sql.substring(i + 2, end), i, false));
				i = end + 2;
			} else if (c == '\'') {
				i = readQuoted(i, '\'', TokenType.Str);
			} else if (c == '"' || c == '`') {
				// Double quotes and backticks quote names, not strings.
				i = readQuoted(i, c, TokenType.Identifier);
			} else if (c == '[') {
				int end = sql.indexOf(']', i);
				if (end < 0)
					throw new ParseException(SYNTAX_ERROR, "Unterminated name at position " + i);
				// Bracketed names have no escape: the first ] ends them.
				tokens.add(new Token(TokenType.Identifier, sql.substring(i + 1, end), i, true));
				i = end + 1;
			} else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
				int start = i;
				// Digits and dots run together, so 1.2.3 becomes one Number token.
				while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.'))
					i++;
				if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E') && i + 1 < n
						&& (Character.isDigit(sql.charAt(i + 1)) || "+-".indexOf(sql.charAt(i + 1)) >= 0)) {
					// Skips the e and the sign or first digit, then the remaining digits: 1.5e-3
					// gives the token 1.5e-3.
					i += 2;
					while (i < n && Character.isDigit(sql.charAt(i)))
						i++;
				}
				tokens.add(new Token(TokenType.Number, sql.substring(start, i), start, false));
			} else if (isWordChar(c) || c == '@' && i + 1 < n && (isWordChar(sql.charAt(i + 1)) || sql.charAt(i + 1) == '@')) {
				int start = i;
				// A run of leading @ stays part of the word, so @x and @@session are single
				// identifiers, and a dot after them becomes a separate operator.
				while (i < n && sql.charAt(i) == '@')
					i++;
				while (i < n && isWordChar(sql.charAt(i)))
					i++;
				tokens.add(new Token(TokenType.Identifier, sql.substring(start, i), start, false));
			} else if (c == '?') {
				tokens.add(new Token(TokenType.Parameter, "?", i, false));
				i++;
			} else if (c == '(' || c == ')') {
				tokens.add(new Token(c == '(' ? TokenType.Open : TokenType.Close, String.valueOf(c), i, false));
				i++;
			} else {
				String op = String.valueOf(c);
				// Each two-character operator is tried at i; at most one can match there, since
				// those that share a first character differ in the second.
				for (String two : new String[] { "<=", ">=", "<>", "!=", "||", ":=" }) {
					if (sql.startsWith(two, i))
						op = two;
				}
				// Only the first character is checked; every two-character operator starts with
				// one of these characters.
				if ("=<>!|:+-*/%,.;@".indexOf(c) < 0)
					throw new ParseException(SYNTAX_ERROR, "Unexpected character " + c + " at position " + i);
				tokens.add(new Token(TokenType.Operator, op, i, false));
				i += op.length();
			}
		}
		tokens.add(new Token(TokenType.End, "", n, false));
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	private int readQuoted(int start, char quote, TokenType type) {
		StringBuilder text = new StringBuilder();
		int i = start + 1;
		while (true) {
			if (i >= sql.length())
				throw new ParseException(SYNTAX_ERROR, "Unterminated " + (type == TokenType.Str ? "string" : "name") + " at position " + start);
			char c = sql.charAt(i);
			if (c == quote) {
				// A doubled quote stands for one quote character and does not close the token.
				if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
					text.append(quote);
					i += 2;
					continue;
				}
				break;
			}
			// Backslash escapes apply only to strings: \n, \t, \r and \0 become control
			// characters, and any other escaped character stands for itself, so \' gives a quote.
			if (c == '\\' && type == TokenType.Str && i + 1 < sql.length()) {
				char e = sql.charAt(++i);
				text.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == '0' ? '\0' : e);
			} else {
				text.append(c);
			}
			i++;
		}
		// Quoted names pass true as the last argument, as bracket names do, and strings pass
		// false; the method returns the index just past the closing quote.
		tokens.add(new Token(type, text.toString(), start, type == TokenType.Identifier));
		return i + 1;
	}
}
