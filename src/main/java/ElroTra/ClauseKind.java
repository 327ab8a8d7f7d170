package ElroTra;

/**
 * Clause whose select-list aliases AliasSubstitution replaces.
 */
public enum ClauseKind {
	GROUPBY,
	ORDERBY,
	HAVING
}
