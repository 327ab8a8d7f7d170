package ElroTra;

/**
 * The rules of the SQL engine, in the order the rule driver runs them.
 */
public enum RewritePhase {
	ReplaceAliasInGroupBy,
	ReplaceAliasInOrderBy,
	ReplaceAliasInHaving,
	FormulaAlias,
	DummyTable,
	MinimizeIsnullKeyColumn,
	Distinct,
	DistinctLimitNormalizer,
	NestedJoin
}
