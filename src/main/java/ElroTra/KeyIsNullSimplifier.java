/*
 * Walks a statement and rewrites each SELECT's WHERE in place. Compound queries are followed into
 * both sides, and subqueries in FROM are handled before their outer WHERE. minimize() rebuilds
 * only the branches that change, so an untouched tree keeps its original objects. isKey() first
 * resolves which FROM table a column belongs to, then compares it against the key columns that
 * MetadataProvider.getKeys returns.
 */
package ElroTra;

/**
 * Simplifies IS [NOT] NULL tests on key columns, which are never null: "key IS NULL" becomes FALSE and
 * "key IS NOT NULL" TRUE. The keys come from the table metadata.
 */
public class KeyIsNullSimplifier {
	private final MetadataProvider context;

	public KeyIsNullSimplifier(MetadataProvider context) {
		this.context = context;
	}

	public void simplify(ExecuteRequest request) throws Exception {
		simplify(request.getQuery());
	}

	private void simplify(QueryRequest query) throws Exception {
		if (query instanceof CompoundQuery) {
			simplify(((CompoundQuery) query).getLeft());
			simplify(((CompoundQuery) query).getRight());
			return;
		}
		// Statements other than SELECT are left unchanged.
		if (!(query instanceof SelectStatement))
			return;
		SelectStatement select = (SelectStatement) query;
		for (FromItem item : select.getFromTables())
			if (item.getSource() != null)
				simplify(item.getSource());
		if (select.getWhere() != null)
			select.setWhere((ConditionExpression) minimize(select.getWhere(), select));
	}

	private Condition minimize(Condition condition, SelectStatement select) throws Exception {
		if (condition instanceof BinaryCondition) {
			BinaryCondition c = (BinaryCondition) condition;
			Condition left = minimize(c.getLeft(), select);
			Condition right = minimize(c.getRight(), select);
			// Compared by identity, so an unchanged subtree is returned as the same object and no
			// new node is built.
			return left == c.getLeft() && right == c.getRight() ? c : new BinaryCondition(left, c.getOperator(), right);
		}
		if (condition instanceof NegatedCondition) {
			Condition operand = minimize(((NegatedCondition) condition).getOperand(), select);
			return operand == ((NegatedCondition) condition).getOperand() ? condition : new NegatedCondition(operand);
		}
		if (condition instanceof ComparisonCondition) {
			ComparisonCondition c = (ComparisonCondition) condition;
			// The right side must be a NULL literal: with pk a key column, "pk IS NULL" becomes
			// FALSE and "pk IS NOT NULL" becomes TRUE.
			if ((c.getOperator() == ComparisonOperator.IS || c.getOperator() == ComparisonOperator.IS_NOT) && c.getLeft() instanceof AttributeOperand
					&& c.getRight() != null && c.getRight().getValue() != null && c.getRight().getValue().isNull()
					&& isKey((AttributeOperand) c.getLeft(), select))
				return new LiteralCondition(c.getOperator() == ComparisonOperator.IS_NOT);
		}
		return condition;
	}

	private boolean isKey(AttributeOperand column, SelectStatement select) throws Exception {
		ObjectList<FromItem> tables = select.getFromTables();
		FromItem table = null;
		for (FromItem item : tables) {
			// An unqualified column resolves only when there is exactly one FROM item. A qualified
			// one matches the item's alias, or its name when it has none, case-insensitively; the
			// last match wins.
			if (column.getTable() == null ? tables.size() == 1
					: ConfigUtils.equalsIgnoreCase(column.getTable().getName(), item.getAlias() != null ? item.getAlias() : item.getName()))
				table = item;
		}
		// A derived table has no key metadata, so its columns are never treated as keys.
		if (table == null || table.isDerivedTable())
			return false;
		// a LEFT JOIN's right table is NULL where no row matched
		for (JoinClause join : select.getClauses())
			if (join.getRight() == table && join.getJoinType() == JoinType.LEFT)
				return false;
		// Column names are compared case-insensitively with every key column returned for the
		// table.
		for (KeyInfo key : context.getKeys(table.getCatalog(), table.getSchema(), table.getName()))
			if (ConfigUtils.equalsIgnoreCase(column.getName(), key.getColumnName()))
				return true;
		return false;
	}
}
