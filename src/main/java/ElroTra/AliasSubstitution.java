/*
 * Rewrites one clause of a query, chosen at construction, so that bare names equal to select-list
 * aliases become the aliased expressions. A compound query is split and each side is handled on
 * its own. For a plain select, its subqueries are visited first. Then one AliasRewriter built from
 * that select's attributes is applied to each GROUP BY entry, each ORDER BY item or the HAVING
 * condition, and an entry is replaced only when the rewriter reports a change.
 */
package ElroTra;

import java.util.List;

/**
 * Pass that replaces select-list aliases in one clause (GROUP BY, ORDER BY or HAVING) by the aliased
 * expressions.
 */
public class AliasSubstitution extends NodeVisitor {
	private final ClauseKind clause;

	public AliasSubstitution(NodeVisitor parent, List<Exception> errors, ClauseKind clause) {
		super(parent, errors);
		this.clause = clause;
	}

	@Override
	public void visit(QueryRequest query, MetadataProvider context, Scope scope) throws Exception {
		// Each side of a compound query has its own select list, so aliases are resolved per side
		// against that side's attributes.
		if (query instanceof CompoundQuery) {
			visit(((CompoundQuery) query).getLeft(), context, scope);
			visit(((CompoundQuery) query).getRight(), context, scope);
			return;
		}
		if (!(query instanceof SelectStatement))
			return;
		SelectStatement select = (SelectStatement) query;
		// Subqueries are visited before the outer clause is rewritten, so names inside them are
		// resolved against their own select lists.
		new SubqueryVisitor(this, errors, context, scope).visit(select);
		AliasRewriter rewriter = new AliasRewriter(select.getAttributes());
		if (clause == ClauseKind.GROUPBY) {
			ObjectList<Condition> groupBy = select.getGroupBy();
			for (int i = 0; i < groupBy.size(); i++)
				if (rewriter.rewrite(groupBy.get(i)))
					groupBy.set(i, rewriter.getResult());
		} else if (clause == ClauseKind.ORDERBY) {
			ObjectList<ProjectionItem> orderBy = select.getOrderBy();
			for (int i = 0; i < orderBy.size(); i++) {
				ProjectionItem item = orderBy.get(i);
				if (rewriter.rewrite(item.getExpression()))
					orderBy.set(i, new ProjectionItem(rewriter.getResult(), item.getAlias(), item.getSortOrder(), item.isHidden()));
			}
		} else if (select.getHaving() != null && rewriter.rewrite(select.getHaving())) {
			select.setHaving((ConditionExpression) rewriter.getResult());
		}
	}
}
