/*
 * Replaces select-list aliases inside one clause of a query, with the clause chosen from the
 * rule's phase. The substitution itself is handed to an AliasSubstitution visitor, which is run
 * over the query, the metadata context and the scope.
 */
package ElroTra;

import java.util.List;

public final class AliasReplacer extends RewriteRule {
	public AliasReplacer(MetadataProvider context, List<Exception> errors, RewritePhase phase) {
		super(phase, context, errors);
	}

	@Override
	public void apply(QueryRequest node, Scope scope) {
		ClauseKind location;

		// Any phase other than the GROUP BY and ORDER BY alias phases is treated as HAVING.
		if (phase == RewritePhase.ReplaceAliasInGroupBy) {
			location = ClauseKind.GROUPBY;
		} else if (phase == RewritePhase.ReplaceAliasInOrderBy) {
			location = ClauseKind.ORDERBY;
		} else {
			location = ClauseKind.HAVING;
		}
		AliasSubstitution visitor = new AliasSubstitution(null, errors, location);
		visitor.run(node, context, scope);
	}

	@Override
	protected boolean accepts(QueryRequest query) {
		return isApplicable(query);
	}
}
