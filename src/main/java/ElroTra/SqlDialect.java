package ElroTra;

/**
 * Hooks of a SQL dialect into the parser and the SQL writer.
 */
public abstract class SqlDialect {

	/**
	 * Parses a dialect expression at the current token, or returns null to leave it to the parser.
	 */
	public Condition parsePrefix(SqlParser parser) throws Exception {
		return null;
	}

	/**
	 * Parses a dialect statement at the current token, or returns null to leave it to the parser.
	 */
	public QueryRequest parseStatement(SqlParser parser) throws Exception {
		return null;
	}

	public String generateSql(QueryRequest statement) throws Exception {
		return statement.toSql();
	}
}
