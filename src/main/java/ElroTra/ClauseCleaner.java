/*
 * Walks a query request, recursing into both sides of compound queries, runs a subquery visitor
 * over each plain select, then drops a group-by that holds nothing but one empty value list.
 */
package ElroTra;

import java.util.List;

class ClauseCleaner extends NodeVisitor {

    public ClauseCleaner(final NodeVisitor parent, final List<Exception> errors) {
        super(parent, errors);
    }
    
    @Override
    public void visit(final QueryRequest queryRequest, final MetadataProvider context, final Scope scope) throws Exception {
        // Requests that are not statements have nothing to clean and are skipped.
        if (!(queryRequest instanceof QueryStatement)) {
            return;
        }
        if (queryRequest instanceof CompoundQuery) {
            this.visit(((CompoundQuery)queryRequest).getLeft(), context, scope);
            this.visit(((CompoundQuery)queryRequest).getRight(), context, scope);
            return;
        }
        final SelectStatement query = (SelectStatement)queryRequest;
        new SubqueryVisitor(this, errors, context, scope).visit(query);
        // A single value list with zero values groups by nothing, so the group-by list is emptied
        // instead of keeping that placeholder entry.
        if (query.getGroupBy() != null && query.getGroupBy().size() == 1 && query.getGroupBy().get(0) instanceof ValueList && ((ValueList) query.getGroupBy().get(0)).getValues().length == 0) {
            query.getGroupBy().clear();
        }
    }
}
