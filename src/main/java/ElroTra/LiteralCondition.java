/*
 * A boolean constant that stands as a condition; it always counts as constant and reads and writes
 * as the keyword TRUE or FALSE.
 */
package ElroTra;

/**
 * TRUE or FALSE as a condition.
 */
public class LiteralCondition extends ConditionExpression {
	private boolean value;

	public LiteralCondition(boolean value) {
		this.value = value;
	}

	@Override
	public TypedValue getValue() {
		// Each call builds a new BOOLEAN TypedValue whose text matches what write emits.
		return new TypedValue(ValueType.BOOLEAN, value ? "TRUE" : "FALSE");
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	@Override
	void write(QueryWriter writer) {
		writer.write(value ? "TRUE" : "FALSE");
	}
}
