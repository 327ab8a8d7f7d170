package ElroTra;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the rules of the SQL engine on a statement before its handler sees it. Each rule whose gate holds
 * rewrites the statement in place, in the statement's scope; the passes that no rule runs go in between as
 * chains. An error that ends a pass is thrown; the list keeps what the rules only report.
 */
public final class RuleDriver {

	private RuleDriver() {
	}

	public static List<Exception> apply(QueryRequest statement, MetadataProvider context) throws DriverException {
		List<Exception> errors = new ArrayList<Exception>();
		try {
			rewrite(statement, context, errors);
		} catch (Exception e) {
			Throwable cause = e instanceof RuntimeWrappedException ? e.getCause() : e;
			if (cause instanceof DriverException)
				throw (DriverException) cause;
			throw ErrorFactory.wrapException(e, 0, ConfigUtils.getMessage(cause));
		}
		return errors;
	}

	private static void rewrite(QueryRequest statement, MetadataProvider context, List<Exception> errors) throws Exception {
		run(statement, new RewriteRule[] { new AliasReplacer(context, errors, RewritePhase.ReplaceAliasInGroupBy),
				new AliasReplacer(context, errors, RewritePhase.ReplaceAliasInOrderBy), new AliasReplacer(context, errors, RewritePhase.ReplaceAliasInHaving),
				new FormulaAliasVisitor(context, errors) });
		new QueryNormalizer(new ClauseCleaner(null, errors), errors).run(statement, context, Scope.forStatement(statement));
		run(statement, new RewriteRule[] { new DummyTableVisitor(errors) });
		new ConditionMerger(new InnerFilterRewriter(null, errors), errors, statement).run(statement, context, Scope.forStatement(statement));
		run(statement, new RewriteRule[] { new IsNullKeyMinimizer(context, errors) });
		if (statement instanceof QueryStatement)
			new PredicateRewriter().prepare(new ExecuteRequest(statement));
		run(statement, new RewriteRule[] { new DistinctLimitHandler(context, errors), new NestedJoinVisitor(context, errors),
				new DistinctOperator(context, errors) });
	}

	private static void run(QueryRequest statement, RewriteRule[] rules) {
		for (RewriteRule rule : rules)
			if (rule.accepts(statement))
				rule.apply(statement, Scope.forStatement(statement));
	}
}
