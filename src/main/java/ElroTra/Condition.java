package ElroTra;

/**
 * Node of the expression tree.
 */
public abstract class Condition implements Cloneable {

	public TypedValue getValue() {
		return null;
	}

	public boolean isConstant() {
		return false;
	}

	/**
	 * Writes the node as SQL text.
	 */
	abstract void write(QueryWriter writer);

	/**
	 * A deep copy of the node.
	 */
	@Override
	public Condition clone() {
		try {
			return (Condition) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	static Condition copy(Condition c) {
		return c == null ? null : c.clone();
	}

	@Override
	public String toString() {
		QueryWriter writer = new QueryWriter();
		write(writer);
		return writer.getSql();
	}
}
