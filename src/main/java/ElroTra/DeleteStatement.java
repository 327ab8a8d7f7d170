/*
 * Parses DELETE FROM table [WHERE condition] into the table and condition fields it inherits from
 * QueryRequest, and writes them back as SQL.
 */
package ElroTra;

/**
 * DELETE FROM table [WHERE condition].
 */
public class DeleteStatement extends QueryRequest {

	public DeleteStatement(SqlParser parser, SqlDialect dialect) throws Exception {
		super(parser.getContext());
		parser.expect("DELETE");
		parser.expect("FROM");
		table = InsertStatement.parseTable(parser);
		if (parser.accept("WHERE"))
			condition = ExpressionParser.parseCondition(parser, parser.getContext());
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("DELETE FROM ");
		table.writeItem(writer);
		// Without WHERE the condition stays null, and the statement is written with no WHERE
		// clause.
		if (condition != null) {
			writer.write(" WHERE ");
			writer.writeCondition(condition, false);
		}
	}
}
