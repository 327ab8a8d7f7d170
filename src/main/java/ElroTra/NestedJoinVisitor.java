package ElroTra;

import java.util.List;

/**
 * Process NestedJoin directive.
 * This class looks for QueryRequest statement that use the specified directive and invokes 
 * the NestedQueryExecutor class to execute it.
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
     * Runs the nested query executor on the statement.
     * @param statement SQL statement.
     * @param config the current scope.
     */
    @Override
    public void apply(QueryRequest statement, Scope config)
    {
        NestedQueryRewriter executor = new NestedQueryRewriter(null, errors);
        
        executor.run((QueryStatement) statement, context, config);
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
