package ElroTra;

import java.util.List;

/** 
 Fragment rules for 'DUMMY' table.
 */
public final class DummyTableVisitor extends RewriteRule {
	/** 
	 Creates a new instance.
	 @param errors The exceptions list.
	 */
	public DummyTableVisitor(List<Exception> errors) {
		// Registered for the DummyTable phase with no parent.
		super(RewritePhase.DummyTable, null, errors);
	}

	/** 
	 Visits the specified node.
	 @param node The node.
	 */
	@Override
	public void apply(QueryRequest node, Scope scope) {
		// Delegates to AggregateRewriter with no metadata context.
		AggregateRewriter visitor = new AggregateRewriter(null, errors);
		visitor.run(node, null, scope);
	}

	/** 
	 Returns true if the node can be visited.
	 @param node The node.
	 */
	@Override
	protected boolean accepts(QueryRequest node) {
		return node instanceof QueryStatement;
	}
}
