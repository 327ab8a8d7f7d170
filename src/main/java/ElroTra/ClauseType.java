package ElroTra;

/**
 * The clause of a statement that a StatementRewriter is rewriting.
 */
public enum ClauseType {
	COLUMNS,
	TABLE,
	CRITERIA,
	OFFSET
}
