package ElroTra;

import java.util.List;

/**
 * Process NestedJoin directive.
 * This class looks for QueryRequest statement that use the specified directive and invokes 
 * the NestedQueryRewriter class to rewrite it.
 */
final class NestedJoinVisitor extends RewriteRule
{
    /**
     * Initializes an instance of the <code>NestedJoinVisitor</code> class.
     */
    public NestedJoinVisitor(MetadataProvider context, List<Exception> errors)
    {
        super(RewritePhase.NestedJoin, context, errors);
    }
        
    /**
     * Runs the nested query rewriter on the statement.
     * @param statement SQL statement.
     * @param scope the current scope.
     */
    @Override
    public void apply(QueryRequest statement, Scope scope)
    {
        // A new rewriter per statement, with no parent, so NESTED_QUERY aliases restart at 1 for
        // each statement.
        NestedQueryRewriter rewriter = new NestedQueryRewriter(null, errors);
        
        // Accepted statements must be QueryStatement instances, or this cast throws.
        rewriter.run((QueryStatement) statement, context, scope);
    }
    
    /**
     * Checks whether the statement uses the specified directive.
     * @param statement SQL statement.
     * @return true if the statement uses the specified directive, otherwise false.
     */
    @Override
    protected boolean accepts(QueryRequest statement)
    {
        return isApplicable(statement);
    }
}
