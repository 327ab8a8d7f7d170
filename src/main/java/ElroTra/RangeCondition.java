/*
 * Holds an operand [NOT] BETWEEN low AND high test as an operand, a low-high pair and a NOT flag.
 * write renders it as SQL text, and clone yields a condition with its own operand and range.
 */
package ElroTra;

/**
 * operand [NOT] BETWEEN low AND high; the range is the pair (low, high).
 */
public class RangeCondition extends ConditionExpression {
	private Condition operand;
	private BinaryPairNode range;
	private boolean negated;

	public RangeCondition(Condition operand, BinaryPairNode range, boolean negated) {
		this.operand = operand;
		this.range = range;
		this.negated = negated;
	}

	/**
	 * The tested expression.
	 */
	public Condition getOperand() {
		return operand;
	}

	public BinaryPairNode getRange() {
		return range;
	}

	/**
	 * True for NOT BETWEEN.
	 */
	public boolean isNegated() {
		return negated;
	}

	@Override
	void write(QueryWriter writer) {
		writer.writeCondition(operand, operand instanceof ConditionExpression);
		writer.write(negated ? " NOT BETWEEN " : " BETWEEN ");
		// The pair's left node is the low bound and its right node the high bound, written in that
		// order around AND.
		writer.writeCondition(range.getLeft(), range.getLeft() instanceof ConditionExpression);
		writer.write(" AND ");
		writer.writeCondition(range.getRight(), range.getRight() instanceof ConditionExpression);
	}

	@Override
	public RangeCondition clone() {
		RangeCondition c = (RangeCondition) super.clone();
		// The copy's operand and range are reassigned from copy and range.clone rather than kept
		// from super.clone.
		c.operand = copy(operand);
		c.range = range.clone();
		return c;
	}
}
