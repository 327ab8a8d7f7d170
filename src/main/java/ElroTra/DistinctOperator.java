/*
 * A query rewrite rule for the Distinct phase. accepts decides whether the rule applies by running
 * a DistinctVisitor over the query. apply then rewrites expressions through an ExpressionRewriter
 * that is chained to a ColumnAliasRewriter. Both methods report problems through the shared errors
 * list passed to the constructor.
 */
package ElroTra;

import java.util.List;

final class DistinctOperator extends RewriteRule
{
    public DistinctOperator(MetadataProvider context, List<Exception> errors)
    {
        super(RewritePhase.Distinct, context, errors);
    }

    @Override
    public void apply(QueryRequest query, Scope root)
    {
        ColumnAliasRewriter aliasRewriter = new ColumnAliasRewriter(
            null,
            this.errors);

        ExpressionRewriter exprRewriter = new ExpressionRewriter(
            aliasRewriter,
            this.errors);

        // The query is cast to QueryStatement, so apply only works for requests of that type; any
        // other type raises ClassCastException.
        exprRewriter.run((QueryStatement)query, this.context, root);
    }

    @Override
    protected boolean accepts(QueryRequest query)
    {
        // An exception thrown during the visit is added to errors instead of propagating, and the
        // answer is whatever the visitor had matched up to that point.
        DistinctVisitor visitor = new DistinctVisitor();

        try
        {
            visitor.visit(query);
        }
        catch (Exception e)
        {
            this.errors.add(e);
        }

        return visitor.hasMatch();
    }
}
