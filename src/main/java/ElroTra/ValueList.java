package ElroTra;

/**
 * Parenthesized list of values: the right side of IN, or the empty grouping set "()".
 */
public class ValueList extends Condition {
	/**
	 * The IN list or grouping set, in source order; it may be empty.
	 */
	private Condition[] values;

	public ValueList(ObjectList<Condition> values) {
		this.values = values.toArray(new Condition[values.size()]);
	}

	public Condition[] getValues() {
		return values;
	}

	@Override
	public boolean isConstant() {
		// An empty list counts as constant.
		for (Condition c : values)
			if (!c.isConstant())
				return false;
		return true;
	}

	@Override
	void write(QueryWriter writer) {
		// An empty list writes "()".
		writer.write("(");
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				writer.write(", ");
			writer.writeCondition(values[i], false);
		}
		writer.write(")");
	}

	@Override
	public ValueList clone() {
		ValueList c = (ValueList) super.clone();
		// The array is cloned first so the copy does not share it with this list, and each element
		// is then replaced with copy() of it.
		c.values = values.clone();
		for (int i = 0; i < values.length; i++)
			c.values[i] = copy(values[i]);
		return c;
	}
}
