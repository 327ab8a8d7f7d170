package ElroTra;

/**
 * The dialect statements are sent to DynamoDB in: PartiQL, written by SqlWriter.
 */
public class DialectProvider {
	private static final SqlDialect PARTIQL = new SqlDialect() {
	};

	public static SqlDialect current() {
		return PARTIQL;
	}
}
