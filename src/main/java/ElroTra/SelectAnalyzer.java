package ElroTra;

/**
 * Tests on a select list.
 */
public final class SelectAnalyzer {
	private static final String[] AGGREGATES = { "COUNT", "COUNT_BIG", "SUM", "AVG", "MIN", "MAX" };

	/**
	 * Whether the item is a call of an aggregate function.
	 */
	public static boolean isAggregate(AttributeRef item) {
		// Only a function call counts. A column that shares an aggregate's name does not.
		return item instanceof FunctionCall && ConfigUtils.contains(AGGREGATES, item.getName(), true);
	}

	/**
	 * Whether an item of the list is or holds an aggregate call.
	 */
	public static boolean hasAggregates(ObjectList<AttributeRef> items) {
		for (AttributeRef item : items)
			if (holdsAggregate(item))
				return true;
		return false;
	}

	private static boolean holdsAggregate(Condition c) {
		if (c instanceof ListValue)
			return holdsAggregate(((ListValue) c).getOperand());
		if (c instanceof BinaryPairNode)
			return holdsAggregate(((BinaryPairNode) c).getLeft()) || holdsAggregate(((BinaryPairNode) c).getRight());
		// An aggregate inside a function's operands also counts, e.g. ROUND(SUM(x)).
		if (c instanceof FunctionCall) {
			if (isAggregate((FunctionCall) c))
				return true;
			for (Condition operand : ((FunctionCall) c).getOperands())
				if (holdsAggregate(operand))
					return true;
		}
		return false;
	}

	/**
	 * Whether a DISTINCT over the list needs the list computed in a derived table first: an item is an
	 * expression rather than a column.
	 */
	public static boolean needsDerivedTable(ObjectList<AttributeRef> items) {
		// A list with any aggregate never needs the derived table, even when it also has computed
		// items.
		if (hasAggregates(items))
			return false;
		for (AttributeRef item : items)
			if (item.isComputed())
				return true;
		return false;
	}
}
