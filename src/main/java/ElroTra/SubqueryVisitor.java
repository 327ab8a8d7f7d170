/*
 * Work on sub-queries is handed back to the owner: visit() ignores anything but a SELECT, opens a
 * child scope for the block, and calls owner.visit() for each derived table and each function
 * sub-query it finds. Each of those calls gets a fresh child scope of the block's scope, and the
 * metadata context is passed through unchanged. Conditions are searched recursively by
 * visitCondition(), which looks only into the node types it lists.
 */
package ElroTra;

import java.util.List;

/**
 * Walks the sub-queries of a SELECT block (the derived tables of its FROM chain, the sub-queries of its
 * items and conditions) and runs the owning pass on each, in the scope of the block.
 */
public class SubqueryVisitor {
	protected final NodeVisitor owner;
	protected final List<Exception> errors;
	protected final MetadataProvider context;
	protected final Scope scope;

	public SubqueryVisitor(NodeVisitor owner, List<Exception> errors, MetadataProvider context, Scope scope) {
		this.owner = owner;
		this.errors = errors;
		this.context = context;
		this.scope = scope;
	}

	public void visit(QueryRequest statement) throws Exception {
		if (!(statement instanceof SelectStatement))
			return;
		SelectStatement select = (SelectStatement) statement;
		Scope inner = Scope.forChild(scope, select);
		// The FROM chain is followed through each join's right side and ends at an item that has
		// no join.
		for (FromItem item = select.getFromTable(); item != null; item = item.getJoin() == null ? null : item.getJoin().getRight()) {
			if (item.getSource() != null)
				owner.visit(item.getSource(), context, Scope.forChild(inner, item.getSource()));
			if (item.getJoin() != null)
				visitCondition(item.getJoin().getCondition(), inner);
		}
		for (AttributeRef item : select.getAttributes())
			visitCondition(item, inner);
		visitCondition(select.getWhere(), inner);
		visitCondition(select.getHaving(), inner);
	}

	/**
	 * Node types not listed here, and null, are skipped without error, so sub-queries inside them
	 * are not visited.
	 */
	private void visitCondition(Condition condition, Scope inner) throws Exception {
		if (condition instanceof BinaryCondition) {
			visitCondition(((BinaryCondition) condition).getLeft(), inner);
			visitCondition(((BinaryCondition) condition).getRight(), inner);
		} else if (condition instanceof ComparisonCondition) {
			visitCondition(((ComparisonCondition) condition).getLeft(), inner);
			visitCondition(((ComparisonCondition) condition).getRight(), inner);
		} else if (condition instanceof NegatedCondition) {
			visitCondition(((NegatedCondition) condition).getOperand(), inner);
		} else if (condition instanceof ListValue) {
			visitCondition(((ListValue) condition).getOperand(), inner);
		} else if (condition instanceof FunctionCall) {
			QueryStatement query = ((FunctionCall) condition).getSubquery();
			// The function's own sub-query is visited first, then its operands are searched.
			if (query != null)
				owner.visit(query, context, Scope.forChild(inner, query));
			for (Condition operand : ((FunctionCall) condition).getOperands())
				visitCondition(operand, inner);
		}
	}
}
