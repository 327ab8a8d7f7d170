/*
 * Wraps one condition under NOT. Writing emits "NOT " and then the operand. Cloning gives the
 * clone copy(operand) in place of the reference that super.clone() shares.
 */
package ElroTra;

/**
 * NOT condition.
 */
public class NegatedCondition extends ConditionExpression {
	private Condition operand;

	public NegatedCondition(Condition operand) {
		this.operand = operand;
	}

	public Condition getOperand() {
		return operand;
	}

	@Override
	void write(QueryWriter writer) {
		writer.write("NOT ");
		writer.writeCondition(operand, true);
	}

	@Override
	public NegatedCondition clone() {
		NegatedCondition c = (NegatedCondition) super.clone();
		c.operand = copy(operand);
		return c;
	}
}
