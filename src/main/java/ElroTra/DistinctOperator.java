package ElroTra;

import java.util.List;

final class DistinctOperator extends QueryOperator
{
    public DistinctOperator(Session session, List<Exception> processErrors)
    {
        super(OperatorType.Distinct, session, processErrors);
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

        QueryRewriter rewriter = new QueryRewriter(
            exprRewriter,
            this.errors,
            true);

        rewriter.rewrite((QueryStatement)query, this.session, root);
    }

    @Override
    protected boolean isApplicable(QueryRequest query)
    {
        DistinctVisitor visitor = new DistinctVisitor();

        try
        {
            visitor.visit(query);
        }
        catch (Exception dbe)
        {
            this.errors.add(dbe);
        }

        return visitor.hasMatch();
    }
}
