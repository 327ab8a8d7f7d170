/*
 * Carries a MySQL error code, SQLSTATE and message as an immutable value, with shared constants
 * for denied access and for unknown errors.
 */
package ElroTra;

// A MySQL error: its code, SQLSTATE and message.
class SqlError {
	public static final SqlError AUTH_FAILED = new SqlError(1045, "28000", "Access denied.");
	public static final SqlError GENERAL = new SqlError(1105, "HY000", "Unknown error.");

	private final int code;
	private final String sqlState;
	private final String message;

	public SqlError(int code, String sqlState, String message) {
		this.code = code;
		this.sqlState = sqlState;
		this.message = message;
	}

	public SqlError withMessage(String message) {
		// Returns a copy, so the shared constants keep their own message.
		return new SqlError(code, sqlState, message);
	}

	public int getCode() {
		return code;
	}

	public String getSqlState() {
		return sqlState;
	}

	public String getMessage() {
		return message;
	}
}
