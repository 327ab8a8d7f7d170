/*
 * Rewrite rule for the FormulaAlias phase that runs alias resolution on query statements that have
 * at least one item, using a new AliasResolvingVisitor with no parent that shares this rule's
 * error list.
 */
package ElroTra;

import java.util.List;

final class FormulaAliasVisitor extends RewriteRule
{
    public FormulaAliasVisitor(final MetadataProvider context, final List<Exception> errors) {
        super(RewritePhase.FormulaAlias, context, errors);
    }
    
    @Override
    public void apply(final QueryRequest node, final Scope scope) {
        new AliasResolvingVisitor(null, super.errors).run(node, super.context, scope);
    }
    
    @Override
    protected boolean accepts(final QueryRequest node) {
        // Statements with an empty item list are skipped, so apply is only reached for statements
        // that have items.
        return node instanceof QueryStatement && node.getItems().size() != 0;
    }
}
