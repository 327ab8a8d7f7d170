/*
 * Rewrites SELECT statements so that references in the WHERE, HAVING and join conditions are
 * resolved against the statement's own select-list attributes. Compound queries are handled by
 * visiting each side in turn. For a plain SELECT, subqueries are visited first. The select list is
 * then kept in a field so that every AliasRewriter built here, including the ones for nested
 * joins, works from the same attributes. Join trees are rebuilt only where a condition or a nested
 * join changed.
 */
package ElroTra;

import java.util.List;

class AliasResolvingVisitor extends NodeVisitor
{
    private ObjectList<AttributeRef> items;

    public AliasResolvingVisitor(final NodeVisitor parent, final List<Exception> errors) {
        super(parent, errors);
    }
    
    @Override
    public void visit(final QueryRequest node, final MetadataProvider context, final Scope scope) throws Exception {
        // Only query statements are rewritten; any other request passes through untouched.
        if (!(node instanceof QueryStatement)) {
            return;
        }
        // A compound query has no select list of its own, so each side is resolved on its own with
        // the same context and scope.
        if (node instanceof CompoundQuery) {
            this.visit(((CompoundQuery)node).getLeft(), context, scope);
            this.visit(((CompoundQuery)node).getRight(), context, scope);
            return;
        }
        // Any non-compound statement reaching this point must be a SelectStatement, or the cast
        // fails.
        final SelectStatement select = (SelectStatement)node;
        // Subqueries are resolved before this level's conditions are rewritten.
        new SubqueryVisitor(this, super.errors, context, scope).visit(select);
        // Stored for resolveAliases, which builds its own rewriters from these attributes for each
        // join level.
        this.items = select.getAttributes();
        // One rewriter serves both WHERE and HAVING; each rewrite call is followed at once by
        // getResult, so each result belongs to the condition just passed in.
        final AliasRewriter rewriter = new AliasRewriter(this.items);
        final ConditionExpression condition = select.getCondition();
        if (condition != null) {
            rewriter.rewrite(condition);
            // The condition is replaced with the rewriter's result whether or not rewrite reported
            // a change.
            select.setCondition((ConditionExpression)rewriter.getResult());
        }
        final ConditionExpression having = select.getHaving();
        if (having != null) {
            rewriter.rewrite(having);
            select.setHaving((ConditionExpression)rewriter.getResult());
        }
        final FromItem fromItem = select.getFromTable();
        if (fromItem != null && fromItem.getJoinClause() != null) {
            final JoinClause resolved = this.resolveAliases(fromItem.getJoinClause());
            // A null result means no join condition changed, so the FROM item is kept as it is.
            if (resolved != null) {
                select.setFrom(FromItem.builder(fromItem).join(resolved).build());
            }
        }
    }
    
    /**
     * Returns a new JoinClause when this clause's condition or any join nested on its right side
     * was rewritten, and null when nothing changed. The join type and the natural and lateral
     * flags are copied onto the new clause.
     */
    private JoinClause resolveAliases(final JoinClause joinClause) throws Exception {
        if (joinClause != null) {
            FromItem right = joinClause.getQuery();
            boolean nestedChanged = false;
            // Nested joins are resolved depth first, so the rebuilt right side already holds their
            // rewritten conditions.
            if (right != null && right.getJoinClause() != null) {
                final JoinClause resolved = this.resolveAliases(right.getJoinClause());
                if (resolved != null) {
                    nestedChanged = true;
                    right = FromItem.builder(right).join(resolved).build();
                }
            }
            boolean rewritten = false;
            AliasRewriter rewriter = null;
            if (joinClause.getCondition() != null) {
                rewriter = new AliasRewriter(this.items);
                // Each join level gets a fresh rewriter, and its boolean result decides whether
                // the rewritten condition is used.
                rewritten = rewriter.rewrite(joinClause.getCondition());
            }
            if (rewritten) {
                return new JoinClause(joinClause.getJoinType(), right, (ConditionExpression)rewriter.getResult(), joinClause.isNatural(), joinClause.isLateral());
            }
            // The condition is unchanged here, but the right side was rebuilt, so a new clause is
            // still needed to carry it.
            if (nestedChanged) {
                return new JoinClause(joinClause.getJoinType(), right, joinClause.getCondition(), joinClause.isNatural(), joinClause.isLateral());
            }
        }
        return null;
    }
}
