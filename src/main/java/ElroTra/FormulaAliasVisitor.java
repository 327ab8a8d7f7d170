package ElroTra;

import java.util.List;

final class FormulaAliasVisitor extends NodeVisitor
{
    public FormulaAliasVisitor(final QueryContext context, final List<Exception> list) {
        super(VisitorKind.FormulaAlias, context, list);
    }
    
    @Override
    public void visitCell(final QueryRequest node, final Scope scope) {
        new FormulaResolver(null, super.errors).resolve(node, super.context, scope);
    }
    
    @Override
    protected boolean accepts(final QueryRequest node) {
        return node instanceof QueryStatement && node.getItems().size() != 0;
    }
}
