package ElroTra;

/**
 * The two columns of an inner-join equality.
 */
public class JoinPair {
	private final AttributeOperand left;
	private final AttributeOperand right;

	public JoinPair(AttributeOperand left, AttributeOperand right) {
		this.left = left;
		this.right = right;
	}

	/**
	 * The other column of the pair, if the column is one of its two.
	 */
	public AttributeOperand match(AttributeOperand column) {
		if (InnerFilterRewriter.sameColumn(column, left))
			return right;
		if (InnerFilterRewriter.sameColumn(column, right))
			return left;
		return null;
	}
}
