package ElroTra;

/**
 * Join type of a join link.
 */
public enum JoinType {
	/**
	 * Each name is written as the join keyword; LEFT, RIGHT and FULL get OUTER added.
	 */
	INNER,
	LEFT,
	RIGHT,
	FULL,
	CROSS
}
