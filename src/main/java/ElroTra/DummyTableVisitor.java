package ElroTra;

import java.util.List;

/** 
 Fragment rules for 'DUMMY' table.
 */
public final class DummyTableVisitor extends SchemaVisitor {
	/** 
	 Creates a new instance.
	 @param errors The exceptions list.
	 */
	public DummyTableVisitor(List<Exception> errors) {
		super(TableType.DummyTable, null, errors);
	}

	/** 
	 Visits the specified node.
	 @param node The node.
	 */
	@Override
	public void visit(QueryRequest node, Scope scope) {
		TableRuleVisitor visitor = new TableRuleVisitor(null, errors);
		visitor.run(node, null, scope);
	}

	/** 
	 Returns true if the node can be visited.
	 @param node The node.
	 */
	@Override
	protected boolean accept(QueryRequest node) {
		return node instanceof QueryStatement;
	}
}
