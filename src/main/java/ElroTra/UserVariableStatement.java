/*
 * Reads @name, then := or =, then an expression; whichever operator was read, write() always emits
 * ":=".
 */
package ElroTra;

/**
 * Assignment of a user variable: @name := value (or =).
 */
public class UserVariableStatement extends QueryRequest {
	private String name;
	private Condition value;

	public UserVariableStatement(SqlParser parser, SqlDialect dialect) throws Exception {
		super(parser.getContext());
		// The first character of the token, the @, is cut off: "@total" keeps "total".
		name = parser.next().text.substring(1);
		if (!parser.accept(":="))
			parser.expect("=");
		value = ExpressionParser.parseExpression(parser, parser.getContext());
	}

	public String getName() {
		return name;
	}

	public Condition getValue() {
		return value;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("@" + name + " := ");
		writer.writeCondition(value, false);
	}
}
