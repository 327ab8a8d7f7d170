/*
 * Parses DESCRIBE, DESC or EXPLAIN, keeping either an explained statement or a table with an
 * optional column, and writes it back with the keyword as first read.
 */
package ElroTra;

/**
 * DESCRIBE | DESC | EXPLAIN table [column], or EXPLAIN statement.
 */
public class DescribeStatement extends QueryRequest {
	private String keyword;
	private String column;

	public DescribeStatement(SqlParser parser, SqlDialect dialect) throws Exception {
		super(parser.getContext());
		keyword = parser.next().text.toUpperCase();
		// The token is read with current and left in place, because the statement constructors
		// below read their own leading keyword, as DeleteStatement does with DELETE.
		Token token = parser.current();
		if (token.equalsText("SELECT") || token.equalsText("INSERT") || token.equalsText("UPDATE") || token.equalsText("DELETE")
				|| token.type == TokenType.Open) {
			// SELECT and a leading parenthesis both go to QueryParser.parseQuery; INSERT, UPDATE
			// and DELETE go to their own statement classes.
			statement = token.equalsText("INSERT") ? new InsertStatement(parser, dialect)
					: token.equalsText("UPDATE") ? new UpdateStatement(parser, dialect)
					: token.equalsText("DELETE") ? new DeleteStatement(parser, dialect) : QueryParser.parseQuery(parser);
			return;
		}
		table = InsertStatement.parseTable(parser);
		// Only the single next token is taken as the column, and write passes its text to
		// writeName.
		if (!parser.atEnd())
			column = parser.next().text;
	}

	/**
	 * The statement explained, or null.
	 */
	public QueryRequest getStatement() {
		return statement;
	}

	/**
	 * The column (or column pattern) described, or null.
	 */
	public String getColumn() {
		return column;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write(keyword + " ");
		if (statement != null) {
			statement.write(writer);
			return;
		}
		table.writeItem(writer);
		if (column != null) {
			writer.write(" ");
			writer.writeName(column);
		}
	}
}
