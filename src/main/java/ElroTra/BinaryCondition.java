/*
 * AND/OR node of a condition tree. write renders both sides around the operator, and clone gives
 * the copy its own copies of both sides.
 */
package ElroTra;

/**
 * AND / OR of two conditions.
 */
public class BinaryCondition extends ConditionExpression {
	private Condition left;
	private LogicalOperator operator;
	private Condition right;

	public BinaryCondition(Condition left, LogicalOperator operator, Condition right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Condition getLeft() {
		return left;
	}

	public Condition getRight() {
		return right;
	}

	public LogicalOperator getOperator() {
		return operator;
	}

	@Override
	void write(QueryWriter writer) {
		writeSide(writer, left);
		writer.write(operator == LogicalOperator.And ? " AND " : " OR ");
		writeSide(writer, right);
	}

	private void writeSide(QueryWriter writer, Condition side) {
		// Only a side that is a binary condition with the other operator is marked nested. For
		// example, in a AND (b OR c) the right side is marked, while in a AND b AND c no side is,
		// since grouping a chain of one operator does not change its meaning.
		boolean nested = side instanceof BinaryCondition && ((BinaryCondition) side).operator != operator;
		writer.writeCondition(side, nested);
	}

	@Override
	public BinaryCondition clone() {
		BinaryCondition c = (BinaryCondition) super.clone();
		c.left = copy(left);
		c.right = copy(right);
		return c;
	}
}
