/*
 * A typed constant in an expression that always reports itself constant and writes the SQL form of
 * its value.
 */
package ElroTra;

/**
 * Literal value.
 */
public class LiteralOperand extends Condition {
	private TypedValue value;

	public LiteralOperand(TypedValue value) {
		this.value = value;
	}

	public LiteralOperand(ValueType type, String text) {
		this(new TypedValue(type, text));
	}

	@Override
	public TypedValue getValue() {
		return value;
	}

	/**
	 * Replacing the value keeps the operand constant, and write then uses the value set last.
	 */
	public void setValue(TypedValue value) {
		this.value = value;
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	@Override
	void write(QueryWriter writer) {
		writer.write(value.toSql());
	}
}
