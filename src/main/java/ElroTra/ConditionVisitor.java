package ElroTra;

/**
 * Replaces nodes of an expression tree: ConditionUtil.transform asks each node whether it matches, and
 * takes the rewritten node in its place.
 */
public interface ConditionVisitor {
	boolean matches(Condition condition, Condition parent);

	Condition rewrite(Condition condition, Condition parent);
}
