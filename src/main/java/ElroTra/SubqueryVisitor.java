package ElroTra;

import java.util.List;

/**
 * Walks the sub-queries of a SELECT block (the derived tables of its FROM chain) and runs the owning pass
 * on each first, in the scope of the block.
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
		for (SelectQuery item = select.getFromTable(); item != null; item = item.getJoin() == null ? null : item.getJoin().getRight()) {
			if (item.getSource() != null)
				owner.visit(item.getSource(), context, Scope.forChild(inner, item.getSource()));
		}
	}
}
