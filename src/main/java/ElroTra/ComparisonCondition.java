/*
 * Holds one comparison as a node of the condition tree, writes it back as SQL text and deep-copies
 * it on clone. The right side can be replaced after parsing through setRight. getValue exposes the
 * right side's value, so callers can read the literal a column is compared with.
 */
package ElroTra;

/**
 * Comparison predicate: left operator [quantifier] right. IS [NOT] NULL has a NULL literal on the right,
 * [NOT] IN a ValueList.
 */
public class ComparisonCondition extends ConditionExpression {
	private Condition left;
	private ComparisonOperator operator;
	private String quantifier;
	private Condition right;

	public ComparisonCondition(Condition left, ComparisonOperator operator, Condition right) {
		this(left, operator, null, right);
	}

	public ComparisonCondition(Condition left, ComparisonOperator operator, String quantifier, Condition right) {
		this.left = left;
		this.operator = operator;
		this.quantifier = quantifier;
		this.right = right;
	}

	public Condition getLeft() {
		return left;
	}

	public Condition getRight() {
		return right;
	}

	public void setRight(Condition right) {
		this.right = right;
	}

	public ComparisonOperator getOperator() {
		return operator;
	}

	public String getQuantifier() {
		return quantifier;
	}

	/**
	 * The literal value compared with, if the right side is a literal.
	 */
	@Override
	public TypedValue getValue() {
		return right == null ? null : right.getValue();
	}

	/**
	 * Maps each operator to its SQL spelling; an operator with no case here is written under its
	 * enum name.
	 */
	static String operatorText(ComparisonOperator op) {
		switch (op) {
		case EQUAL: return "=";
		case BIGGER_EQUAL: return ">=";
		case BIGGER: return ">";
		case SMALLER_EQUAL: return "<=";
		case SMALLER: return "<";
		case NOT_EQUAL: return "<>";
		case IS_NOT: return "IS NOT";
		case IS: return "IS";
		case LIKE: return "LIKE";
		case IN: return "IN";
		case NOT_IN: return "NOT IN";
		case DISTINCT_FROM: return "IS DISTINCT FROM";
		case NOT_DISTINCT_FROM: return "IS NOT DISTINCT FROM";
		default: return op.name();
		}
	}

	@Override
	void write(QueryWriter writer) {
		// The flag is true only for an operand that is a condition expression but not a literal,
		// such as a nested comparison; any other node gets false.
		writer.writeCondition(left, left instanceof ConditionExpression && !(left instanceof LiteralCondition));
		writer.write(" " + operatorText(operator) + " ");
		if (quantifier != null)
			writer.write(quantifier + " ");
		writer.writeCondition(right, right instanceof ConditionExpression && !(right instanceof LiteralCondition));
	}

	@Override
	public ComparisonCondition clone() {
		// super.clone gives a shallow copy, so both operands are then copied through copy, which
		// keeps a null operand null; the operator and quantifier are shared.
		ComparisonCondition c = (ComparisonCondition) super.clone();
		c.left = copy(left);
		c.right = copy(right);
		return c;
	}
}
