/*
 * Wraps an expression as a select item: its value, its constancy and its output all come from the
 * wrapped expression, and the alias names it.
 */
package ElroTra;

/**
 * Select item that is an expression: expression [AS alias].
 */
public class ListValue extends AttributeRef {
	private Condition expression;

	public ListValue(String alias, Condition expression) {
		// The alias is also the item's name, so a null alias leaves both null.
		this.name = alias;
		this.alias = alias;
		this.expression = expression;
	}

	@Override
	public Condition getOperand() {
		return expression;
	}

	@Override
	public TypedValue getValue() {
		return expression.getValue();
	}

	@Override
	public boolean isConstant() {
		return expression.isConstant();
	}

	@Override
	void write(QueryWriter writer) {
		writer.writeCondition(expression, expression instanceof ConditionExpression);
	}

	@Override
	public ListValue clone() {
		ListValue c = (ListValue) super.clone();
		// The clone gets the result of copy on the expression instead of keeping the reference
		// that super.clone() carried over.
		c.expression = copy(expression);
		return c;
	}
}
