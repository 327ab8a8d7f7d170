/*
 * Rewrites a SELECT that has a nested join into an outer query that reads from a derived table. A
 * compound query is walked through its left and right sides. For each SELECT, JoinAnalyzer runs
 * first, and the rewrite happens only when hasNestedJoin is true and the join index is not -1.
 */
package ElroTra;

import java.util.List;

public class NestedQueryRewriter extends NodeVisitor {

    /**
     * Numbers the derived-table aliases within one rewriter: the first wrap gets NESTED_QUERY1 and
     * the next gets NESTED_QUERY2.
     */
    private int nestedCounter;

    public NestedQueryRewriter(NodeVisitor parent, List<Exception> errors) {
        super(parent, errors);
        this.nestedCounter = 1;
    }

    @Override
    public void visit(QueryRequest query, MetadataProvider context, Scope currentScope) throws Exception {
        // Requests that are not a QueryStatement are left unchanged.
        if (query instanceof  QueryStatement) {

            if (query instanceof CompoundQuery) {
                visit(((CompoundQuery) query).getLeft(), context, currentScope);
                visit(((CompoundQuery) query).getRight(), context, currentScope);
            } else {
                SelectStatement select = (SelectStatement) query;

                // Check the query for joins.
                new JoinAnalyzer(this, errors, context, currentScope).analyze(select);
                if (!select.hasNestedJoin()) {
                    return;
                }

                if (select.getJoinIndex() == -1) {
                    return;
                }
                
                // Wrap the nested query.
                SelectStatement innerSelect = (SelectStatement) select.clone();
                // The inner copy loses HAVING and GROUP BY. The outer query keeps both, so
                // grouping is applied over the derived table.
                innerSelect.setHaving(null);
                // the inner query keeps its ORDER BY where it keeps the LIMIT or OFFSET that follows it
                if (select.getRowLimit() == null && select.getRowOffset() == null)
                    innerSelect.setOrderBy(new ObjectList<ProjectionItem>());
                innerSelect.getGroupBy().clear();

                // Replace columns in the main query.
                ObjectList columns = new ObjectList();
                // The outer column list becomes a single LiteralValue.
                columns.add(new LiteralValue());
                select.setColumns(columns);

                // These should be separate sub clauses.
                select.setFrom(FromItem.of(innerSelect)
                        .alias("NESTED_QUERY" + nestedCounter++)
                        .build());
                // The clone already carries DISTINCT, WHERE, LIMIT and OFFSET, so the outer query
                // drops them.
                select.setDistinct(false);
                select.setWhere(null);
                select.setRowLimit(null);
                select.setRowOffset(null);
                
                // The joins now live in the inner copy, so the outer join list is emptied.
                select.getJoins().clear();
                select.setJoins(select.getJoins());
            }
        }
    }

}
