package ElroTra;

/**
 * Writes statements and expressions back as SQL text.
 */
public class QueryWriter {
	private final StringBuilder sql = new StringBuilder();

	public static QueryWriter getInstance() {
		return new QueryWriter();
	}

	/**
	 * The expression as SQL text.
	 */
	public String format(Condition condition) {
		return condition.toString();
	}

	public void writeStatement(QueryRequest statement) throws Exception {
		statement.write(this);
	}

	public void writeCondition(Condition condition, boolean parenthesize) {
		if (parenthesize)
			write("(");
		condition.write(this);
		if (parenthesize)
			write(")");
	}

	public void write(String text) {
		sql.append(text);
	}

	/**
	 * Writes an identifier, quoted when it is not a plain word.
	 */
	public void writeName(String name) {
		if (name.matches("[A-Za-z_][A-Za-z0-9_$]*") && !ExpressionParser.isReserved(name))
			write(name);
		else
			write("`" + name.replace("`", "``") + "`");
	}

	public String getSql() {
		return sql.toString();
	}

	@Override
	public String toString() {
		return getSql();
	}
}
