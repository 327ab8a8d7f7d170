package ElroTra;

import java.util.List;

/**
 * Process NestedJoin directive.
 * This class looks for QueryRequest statement that use the specified directive and invokes 
 * the NestedQueryExecutor class to execute it.
 */
final class NestedJoinVisitor extends DirectiveHandler
{
    /**
     * Initializes an instance of the <code>NestedJoinVisitor</code> class.
     */
    public NestedJoinVisitor(QueryContext context, List<Exception> errors)
    {
        super(Directive.NestedJoin, context, errors);
    }
        
    /**
     * Runs the nested query executor on the statement.
     * @param statement SQL statement.
     * @param config the current scope.
     */
    @Override
    public void apply(QueryRequest statement, Scope config)
    {
        NestedQueryExecutor executor = new NestedQueryExecutor(null, errors);
        
        executor.execute((QueryStatement) statement, context, config);
    }
    
    /**
     * Checks whether the statement uses the specified directive.
     * @param statement SQL statement.
     * @return true if the statement uses the specified directive, otherwise false.
     */
    @Override
    protected boolean matches(QueryRequest statement)
    {
        return hasDirective(statement);
    }
}
