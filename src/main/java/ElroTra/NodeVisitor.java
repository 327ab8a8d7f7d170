package ElroTra;

import java.util.List;

/**
 * A pass of a chain of statement passes. Each pass rewrites the statement in place, then hands it on to the
 * pass it was built with; the passes share one list of errors.
 */
public abstract class NodeVisitor {
	protected final NodeVisitor parent;
	protected final List<Exception> errors;

	public NodeVisitor(NodeVisitor parent, List<Exception> errors) {
		this.parent = parent;
		this.errors = errors;
	}

	/**
	 * The pass: rewrites the statement in place.
	 */
	public abstract void visit(QueryRequest statement, MetadataProvider context, Scope scope) throws Exception;

	/**
	 * Runs this pass on the statement, then the passes after it. The list keeps what the passes only report;
	 * an error that ends a pass ends the chain and is thrown.
	 */
	public void run(QueryRequest statement, MetadataProvider context, Scope scope) {
		try {
			visit(statement, context, scope);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeWrappedException(e);
		}
		if (parent != null)
			parent.run(statement, context, scope);
	}
}
