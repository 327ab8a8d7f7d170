package ElroTra;

import java.util.List;

/**
 * Finds whether a SELECT block must run as a nested query: a join whose right side is a derived table that
 * joins itself, or a DISTINCT with a LIMIT (the DISTINCT must come before the LIMIT).
 */
public class JoinAnalyzer extends SubqueryVisitor {

	public JoinAnalyzer(NodeVisitor owner, List<Exception> errors, MetadataProvider context, Scope scope) {
		super(owner, errors, context, scope);
	}

	public void analyze(SelectStatement select) throws Exception {
		// The block is visited before the joins are checked.
		visit(select);
		int index = -1;
		ObjectList<JoinClause> clauses = select.getClauses();
		// The first join whose right side is a derived table with joins of its own wins.
		for (int i = 0; i < clauses.size() && index < 0; i++) {
			FromItem right = clauses.get(i).getRight();
			if (right.getQuery() != null && right.getQuery().getJoins().size() > 0)
				index = i;
		}
		if (index < 0 && select.isDistinct() && select.getRowLimit() != null && select.getFromTable() != null)
			index = 0;
		select.setNestedJoin(index >= 0, index);
	}
}
