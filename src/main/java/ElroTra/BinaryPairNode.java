/*
 * A two-operand value node whose operator is kept as text and written between the operands with a
 * space on each side. It counts as constant only when both operands are constant, and clone copies
 * both operands.
 */
package ElroTra;

/**
 * Binary operator on two values: arithmetic (+ - * / %), concatenation (||), or the pair of a range (AND).
 */
public class BinaryPairNode extends Condition {
	private String operator;
	private Condition left;
	private Condition right;

	public BinaryPairNode(String operator, Condition left, Condition right) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public String getOperator() {
		return operator;
	}

	public Condition getLeft() {
		return left;
	}

	public Condition getRight() {
		return right;
	}

	@Override
	public boolean isConstant() {
		// For example, 1 + 2 is constant, but price * 2 is not, because its left side is not
		// constant.
		return left.isConstant() && right.isConstant();
	}

	@Override
	void write(QueryWriter writer) {
		// Operands that are operator nodes or logical conditions are flagged as nested, so that a
		// + b as the left side of * keeps its grouping; plain values are not flagged.
		writer.writeCondition(left, left instanceof BinaryPairNode || left instanceof ConditionExpression);
		writer.write(" " + operator + " ");
		writer.writeCondition(right, right instanceof BinaryPairNode || right instanceof ConditionExpression);
	}

	@Override
	public BinaryPairNode clone() {
		BinaryPairNode c = (BinaryPairNode) super.clone();
		c.left = copy(left);
		c.right = copy(right);
		return c;
	}
}
