package ElroTra;

/**
 * Options of a parse: the SQL dialect.
 */
public class ParserContext {
	private final SqlDialect dialect;

	public ParserContext(SqlDialect dialect) {
		this.dialect = dialect;
	}

	public SqlDialect getDialect() {
		return dialect;
	}
}
