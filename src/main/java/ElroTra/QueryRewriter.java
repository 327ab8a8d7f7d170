package ElroTra;

/**
 * Rewrites the expression trees of a statement: each select item, FROM item, condition and value passes an
 * overridable method, whose result takes the place of the node.
 */
public class QueryRewriter {
	private boolean modified;

	/**
	 * Rewrites the request's statement in place; true if something changed.
	 */
	public boolean apply(ExecuteRequest request) throws Exception {
		modified = false;
		rewriteStatement(request.getQuery());
		return modified;
	}

	/**
	 * Rewrites the items of a list in place; true if something changed.
	 */
	public boolean apply(ObjectList<AttributeRef> items) throws Exception {
		modified = false;
		rewriteItems(items);
		return modified;
	}

	protected void rewriteStatement(QueryRequest query) throws Exception {
		if (query instanceof CompoundQuery) {
			rewriteStatement(((CompoundQuery) query).getLeft());
			rewriteStatement(((CompoundQuery) query).getRight());
			return;
		}
		if (!(query instanceof SelectStatement))
			return;
		SelectStatement select = (SelectStatement) query;
		rewriteItems(select.getAttributes());
		if (select.getFromTable() != null)
			select.setFrom(changed(select.getFromTable(), rewriteSelect(select.getFromTable())));
		if (select.getWhere() != null)
			select.setWhere(changed(select.getWhere(), rewritePredicate(select.getWhere())));
		ObjectList<Condition> groupBy = select.getGroupBy();
		for (int i = 0; i < groupBy.size(); i++)
			groupBy.set(i, changed(groupBy.get(i), rewriteValue(groupBy.get(i))));
		if (select.getHaving() != null)
			select.setHaving(changed(select.getHaving(), rewritePredicate(select.getHaving())));
	}

	private void rewriteItems(ObjectList<AttributeRef> items) throws Exception {
		for (int i = 0; items != null && i < items.size(); i++)
			items.set(i, changed(items.get(i), rewriteCondition(items.get(i))));
	}

	private <T> T changed(T before, T after) {
		if (before != after)
			modified = true;
		return after;
	}

	/**
	 * Rewrites a FROM item: the query of a derived table, and its join link.
	 */
	protected SelectQuery rewriteSelect(SelectQuery item) throws Exception {
		if (item.getSource() != null)
			rewriteStatement(item.getSource());
		WhereClause join = item.getJoin();
		if (join != null) {
			SelectQuery right = rewriteSelect(join.getRight());
			ConditionExpression on = join.getCondition() == null ? null : rewritePredicate(join.getCondition());
			if (right != join.getRight() || on != join.getCondition())
				item.setJoin(changed(join, new WhereClause(join.getJoinType(), right, on, join.isNatural(), join.isLateral())));
		}
		return item;
	}

	/**
	 * Rewrites a select item.
	 */
	protected AttributeRef rewriteCondition(AttributeRef item) throws Exception {
		return item;
	}

	/**
	 * Rewrites a condition: the values it compares.
	 */
	protected ConditionExpression rewritePredicate(ConditionExpression predicate) throws Exception {
		if (predicate instanceof BinaryCondition) {
			BinaryCondition c = (BinaryCondition) predicate;
			Condition left = c.getLeft() instanceof ConditionExpression ? rewritePredicate((ConditionExpression) c.getLeft()) : rewriteValue(c.getLeft());
			Condition right = c.getRight() instanceof ConditionExpression ? rewritePredicate((ConditionExpression) c.getRight()) : rewriteValue(c.getRight());
			return left == c.getLeft() && right == c.getRight() ? c : new BinaryCondition(left, c.getOperator(), right);
		}
		if (predicate instanceof NegatedCondition) {
			Condition operand = ((NegatedCondition) predicate).getOperand();
			Condition rewritten = operand instanceof ConditionExpression ? rewritePredicate((ConditionExpression) operand) : rewriteValue(operand);
			return rewritten == operand ? predicate : new NegatedCondition(rewritten);
		}
		if (predicate instanceof ComparisonCondition) {
			ComparisonCondition c = (ComparisonCondition) predicate;
			Condition left = rewriteValue(c.getLeft());
			Condition right = rewriteValue(c.getRight());
			return left == c.getLeft() && right == c.getRight() ? c : new ComparisonCondition(left, c.getOperator(), c.getQuantifier(), right);
		}
		return predicate;
	}

	/**
	 * Rewrites a value.
	 */
	protected Condition rewriteValue(Condition value) throws Exception {
		return value;
	}
}
