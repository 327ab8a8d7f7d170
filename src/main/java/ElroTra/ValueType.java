package ElroTra;

/**
 * Kind of a SQL value.
 */
public enum ValueType {
	STRING,
	NUMBER,
	BOOLEAN,
	NULL,
	UNKNOWN
}
