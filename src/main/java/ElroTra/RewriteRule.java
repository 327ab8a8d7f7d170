package ElroTra;

import java.util.List;

/**
 * A rule of the SQL engine: its kind, the metadata it consults and the list its errors go to. The rule driver
 * applies each rule whose gate holds for the statement.
 */
public abstract class RewriteRule {
	protected final RewritePhase phase;
	protected final MetadataProvider context;
	protected final List<Exception> errors;

	protected RewriteRule(RewritePhase phase, MetadataProvider context, List<Exception> errors) {
		this.phase = phase;
		this.context = context;
		this.errors = errors;
	}

	public RewritePhase getPhase() {
		return phase;
	}

	/**
	 * Rewrites the statement in place.
	 */
	public abstract void apply(QueryRequest query, Scope scope);

	/**
	 * The gate: whether the rule applies to the statement.
	 */
	protected abstract boolean accepts(QueryRequest query);

	/**
	 * Whether the rule's kind is called for: the statement is a query and, for the rules that serve one case,
	 * it has that case (a DISTINCT with a LIMIT, a join of a derived table that joins; metadata to read keys).
	 */
	protected boolean isApplicable(QueryRequest query) {
		// Only a QueryStatement can pass the gate. Any other request is never rewritten by any
		// rule.
		if (!(query instanceof QueryStatement))
			return false;
		// These two kinds apply only when some SELECT block has their case. This includes compound
		// branches and the queries of derived tables.
		if (phase == RewritePhase.DistinctLimitNormalizer || phase == RewritePhase.NestedJoin)
			return holds(query);
		// The isnull-key rule reads keys from metadata, so it never applies without a context.
		// Every other kind applies to any query.
		return phase != RewritePhase.MinimizeIsnullKeyColumn || context != null;
	}

	private boolean holds(QueryRequest query) {
		if (query instanceof CompoundQuery)
			return holds(((CompoundQuery) query).getLeft()) || holds(((CompoundQuery) query).getRight());
		if (!(query instanceof SelectStatement))
			return false;
		SelectStatement select = (SelectStatement) query;
		if (phase == RewritePhase.DistinctLimitNormalizer && select.isDistinct() && select.getRowLimit() != null)
			return true;
		for (FromItem item : select.getFromTables()) {
			// Counts only a derived table that is not the first FROM item and whose own query
			// joins.
			if (item.getQuery() != null && phase == RewritePhase.NestedJoin && item != select.getFromTable() && item.getQuery().getJoins().size() > 0)
				return true;
			if (item.getSource() != null && holds(item.getSource()))
				return true;
		}
		return false;
	}
}
