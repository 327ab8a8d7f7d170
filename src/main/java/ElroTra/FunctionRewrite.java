package ElroTra;

/**
 * Rewrites a function call of the expression tree into another expression before it is evaluated.
 */
public interface FunctionRewrite {
	boolean matches(AttributeRef attribute);

	Condition rewrite(AttributeRef attribute) throws Exception;
}
