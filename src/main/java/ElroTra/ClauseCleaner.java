package ElroTra;

import java.util.List;

class ClauseCleaner extends StatementVisitor {

    public ClauseCleaner(final StatementVisitor parent, final List<Exception> list) {
        super(parent, list);
    }
    
    @Override
    public void visit(final QueryRequest queryRequest, final QueryContext context, final Scope scope) throws Exception {
        if (!(queryRequest instanceof QueryStatement)) {
            return;
        }
        if (queryRequest instanceof CompoundQuery) {
            this.visit(((CompoundQuery)queryRequest).getLeft(), context, scope);
            this.visit(((CompoundQuery)queryRequest).getRight(), context, scope);
            return;
        }
        final SelectStatement query = (SelectStatement)queryRequest;
        new ClauseRewriter(this, errors, context, scope).rewrite(query);
        if (query.getClauses() != null && query.getClauses().size() == 1 && query.getClauses().get(0) instanceof ClauseItem && ((ClauseItem) query.getClauses().get(0)).getItems().length == 0) {
            query.getClauses().clear();
        }
    }
}
