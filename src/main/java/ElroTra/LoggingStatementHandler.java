package ElroTra;

/**
 * A statement handler that only logs the SQL and passes it to the listener; it does not execute the statements.
 */
final class LoggingStatementHandler extends DatabaseResolver
{
    private final StatementListener listener;

    /**
     * Initializes an instance of the <code>LoggingStatementHandler</code> class.
     * @param context The connection context.
     * @param settings The connection settings.
     * @param listener The listener that receives the SQL of each statement.
     */
    public LoggingStatementHandler(ConnectionContext context, ConnectionSettings settings, StatementListener listener)
    {
        super(context, settings);
        this.listener = listener;
    }

    /**
     * Executes the specified statement.
     * @param statement The statement to log.
     */
    @Override
    public ResultStream execute(SqlStatement statement) throws Exception
    {
        logger.log(2, settings.getLogSource(), SqlStatement.typeName(statement.getType()) + " " + statement.getSql());
        
        this.listener.onStatement(statement.getSql());
                        
        return new NoOpStream();
    }
}
