package ElroTra;

/**
 * Kind of a data statement.
 */
public enum StatementType {
	SELECT,
	INSERT,
	UPDATE,
	DELETE,
	EXECUTE
}
