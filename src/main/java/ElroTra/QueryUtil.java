package ElroTra;

import java.util.List;

/**
 * Helpers of the rewriters on statements and conditions.
 */
public final class QueryUtil {
	private static final String[] VALUE_FUNCTIONS = { "MIN", "MAX", "AVG", "FIRST", "LAST", "ANY_VALUE" };

	/**
	 * Whether the function gives its argument's value when that is a literal (MIN(5) is 5).
	 */
	public static boolean isValueFunction(String name) {
		// Example: "MAX" is in the list, while "SUM" and "COUNT" are not.
		return ConfigUtils.contains(VALUE_FUNCTIONS, name, true);
	}

	/**
	 * Whether the SELECT queries no table: no FROM, or FROM DUAL.
	 */
	public static boolean isTableless(SelectStatement select) {
		FromItem from = select.getFromTable();
		// Only a bare DUAL counts; a DUAL with a schema, joins or a derived table is treated as a
		// real table.
		return from == null || !from.isDerivedTable() && !from.hasJoins() && from.getSchema() == null && ConfigUtils.equalsIgnoreCase("DUAL", from.getName());
	}

	/**
	 * The conditions joined by the operator, or null for none.
	 */
	public static ConditionExpression combine(List<Condition> conditions, LogicalOperator operator) {
		// Builds left-deep: [a, b, c] gives ((a op b) op c). An empty list gives null, and a
		// single element is returned as is, so it must itself be a ConditionExpression for the
		// cast.
		Condition result = null;
		for (Condition c : conditions)
			result = result == null ? c : new BinaryCondition(result, operator, c);
		return (ConditionExpression) result;
	}

	/**
	 * Whether the item is a table of documents, joined by its key name.
	 */
	public static boolean isDocument(FromItem item) {
		return item.getKeyName() != null;
	}

	/**
	 * The FROM items of a statement.
	 */
	public static ObjectList<FromItem> getFromItems(QueryRequest request, ParserContext options) {
		// Other statements yield only their target table, or an empty list when they have none.
		if (request instanceof SelectStatement)
			return ((SelectStatement) request).getFromTables();
		ObjectList<FromItem> items = new ObjectList<FromItem>();
		if (request.getTable() != null)
			items.add(request.getTable());
		return items;
	}

	/**
	 * Whether the select list aggregates, so that its rows are not the rows of its table.
	 */
	public static boolean hasAggregates(ObjectList<AttributeRef> items) {
		return SelectAnalyzer.hasAggregates(items);
	}

	/**
	 * Whether an item is computed, so that an outer join would give it a value for the missing rows.
	 */
	public static boolean hasComputedItems(ObjectList<AttributeRef> items) {
		for (AttributeRef item : items)
			if (item.isComputed() && !(item instanceof LiteralValue))
				return true;
		return false;
	}
}
