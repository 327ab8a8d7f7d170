package ElroTra;

/**
 * Join type of a join link.
 */
public enum Attribute {
	INNER,
	LEFT,
	RIGHT,
	FULL,
	CROSS
}
