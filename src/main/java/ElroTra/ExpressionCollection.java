package ElroTra;

/**
 * Indexed collection of expressions.
 */
abstract class ExpressionCollection {

	public abstract int getCount();

	public abstract Condition getElement(int index) throws QueryException;
}
