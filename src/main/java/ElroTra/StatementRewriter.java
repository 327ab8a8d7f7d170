/*
 * The rewrite changes the request's tree in place. prepare() sets clause before each phase, so an
 * overriding hook can tell which part it is rewriting, and it runs the phases in a fixed order:
 * columns, then table, then condition, then offset. rewriteCondition() and rewriteOperand()
 * recurse into each other through rewriteSide(), and every leaf column reaches rewriteColumn().
 * Only the protected hooks are meant for override.
 */
package ElroTra;

/**
 * Template of a rewrite of a statement's tree in place: prepare() walks the
 * select list or the assigned columns (rewriteColumn), the table
 * (rewriteTable), the condition (rewriteCondition) and the OFFSET
 * (rewriteOperand), with the clause being rewritten in clause. A subclass
 * overrides the steps it changes; a condition or operand rewritten to null
 * is dropped.
 */
public abstract class StatementRewriter {
	protected ClauseType clause;
	protected QueryRequest query;

	public boolean prepare(ExecuteRequest request) throws Exception {
		query = request.getQuery();
		// clause is updated before each phase, because hooks such as rewriteColumn are reached
		// from the columns, the condition and the offset alike.
		clause = ClauseType.COLUMNS;
		if (query instanceof SelectStatement) {
			SelectStatement select = (SelectStatement) query;
			select.setAttributes(rewriteColumns(select.getAttributes()));
		} else if (query instanceof InsertStatement) {
			InsertStatement insert = (InsertStatement) query;
			// Each INSERT row is rewritten on its own and put back at the same index.
			for (int i = 0; i < insert.getRows().size(); i++)
				insert.getRows().set(i, rewriteColumns(insert.getRows().get(i)));
		} else if (query instanceof UpdateStatement) {
			UpdateStatement update = (UpdateStatement) query;
			update.setValues(rewriteColumns(update.getValues()));
		}
		clause = ClauseType.TABLE;
		if (query.getTable() != null)
			query.setTable(rewriteTable(query.getTable()));
		clause = ClauseType.CRITERIA;
		if (query.getCondition() != null)
			query.setCondition(rewriteCondition(query.getCondition()));
		// The OFFSET phase runs only for a QueryStatement that has a row offset; otherwise clause
		// stays CRITERIA when prepare() returns.
		if (query instanceof QueryStatement && ((QueryStatement) query).getRowOffset() != null) {
			clause = ClauseType.OFFSET;
			QueryStatement statement = (QueryStatement) query;
			statement.setRowOffset(rewriteOperand(statement.getRowOffset()));
		}
		// prepare() always returns true; failures surface only as exceptions from the hooks.
		return true;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ObjectList rewriteColumns(ObjectList columns) throws Exception {
		ObjectList result = new ObjectList();
		for (Object column : columns) {
			AttributeRef rewritten = rewriteColumn((AttributeRef) column);
			if (rewritten != null)
				result.add(rewritten);
		}
		return result;
	}

	protected Condition rewriteOperand(Condition operand) throws Exception {
		if (operand instanceof AttributeRef)
			return rewriteColumn((AttributeRef) operand);
		if (operand instanceof ConditionExpression)
			return rewriteCondition((ConditionExpression) operand);
		// Each list element is rewritten in order into a new ValueList.
		if (operand instanceof ValueList) {
			ObjectList<Condition> values = new ObjectList<Condition>();
			for (Condition value : ((ValueList) operand).getValues())
				values.add(rewriteOperand(value));
			return new ValueList(values);
		}
		return operand;
	}

	protected ConditionExpression rewriteCondition(ConditionExpression condition) throws Exception {
		if (condition instanceof BinaryCondition) {
			BinaryCondition binary = (BinaryCondition) condition;
			Condition left = rewriteSide(binary.getLeft());
			Condition right = rewriteSide(binary.getRight());
			// When one side of a binary condition is dropped, the other side replaces the whole
			// node. Example: "a = 1 AND p = 2", with the second side rewritten to null, becomes "a
			// = 1"; with both sides dropped, the result is null.
			if (left == null)
				return (ConditionExpression) right;
			if (right == null)
				return (ConditionExpression) left;
			return new BinaryCondition(left, binary.getOperator(), right);
		}
		if (condition instanceof ComparisonCondition) {
			ComparisonCondition comparison = (ComparisonCondition) condition;
			// A comparison is rebuilt with the same operator and quantifier and with rewritten
			// operands.
			return new ComparisonCondition(rewriteOperand(comparison.getLeft()), comparison.getOperator(),
					comparison.getQuantifier(), rewriteOperand(comparison.getRight()));
		}
		return condition;
	}

	private Condition rewriteSide(Condition side) throws Exception {
		// Sides that are themselves conditions go through rewriteCondition; plain operands go
		// through rewriteOperand.
		return side instanceof ConditionExpression ? rewriteCondition((ConditionExpression) side) : rewriteOperand(side);
	}

	protected AttributeRef rewriteColumn(AttributeRef column) throws Exception {
		return column;
	}

	protected FromItem rewriteTable(FromItem table) throws Exception {
		return table;
	}
}
