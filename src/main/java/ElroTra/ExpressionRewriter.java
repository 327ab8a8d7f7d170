package ElroTra;

import java.util.List;

final class ExpressionRewriter extends NodeVisitor {

    /**
     * Constant for the integer 1
     */
    private static final LiteralOperand ONE = new LiteralOperand(new TypedValue(ValueType.NUMBER, "1"));

    /**
     * Creates a new expression rewriter
     *
     * @param base   the base rewriter
     * @param errors the list of errors
     */
    public ExpressionRewriter(NodeVisitor base, List<Exception> errors) {
        super(base, errors);
    }

    /**
     * Rewrites the given query
     *
     * @param query   the query
     * @param context the context
     * @param scope   the scope
     * @throws Exception the exception
     */
    @Override
    public void visit(QueryRequest query, MetadataProvider context, Scope scope) throws Exception {
        // Each side of a compound query is rewritten on its own, and the compound node itself is
        // left as it is.
        if (query instanceof CompoundQuery) {
            visit(((CompoundQuery) query).getLeft(), context, scope);
            visit(((CompoundQuery) query).getRight(), context, scope);
            return;
        }
        new SubqueryVisitor(this, errors, context, scope).visit(query);

        // Any query that is not compound is cast to SelectStatement here.
        SelectStatement simple = (SelectStatement) query;
        // Queries without a FROM table get subqueries rewritten but no column change.
        if (simple.getFromTable() == null) {
            return;
        }
        // A single constant column under DISTINCT is replaced by the literal 1 with the same
        // alias, and DISTINCT is switched off.
        if (simple.isDistinct() && simple.getColumns().size() == 1) {
            if (simple.getColumns().get(0) instanceof ListValue && simple.getColumns().get(0).isConstant()) {
                simple.setDistinct(false);
                simple.getColumns().set(0, new ListValue(simple.getColumns().get(0).getAlias(), ONE));
            }
        }
    }
}
