package ElroTra;

/**
 * A statement handler that only logs the SQL and passes it to the listener; it does not execute the statements.
 */
final class LoggingStatementHandler extends DatabaseResolver
{
    /**
     * Called for every statement with no null check, so it must not be null.
     */
    private final StatementListener listener;

    /**
     * Initializes an instance of the <code>LoggingStatementHandler</code> class.
     * @param connection The connection.
     * @param session The session.
     * @param listener The listener that receives the SQL of each statement.
     */
    public LoggingStatementHandler(ClientConnection connection, ClientSession session, StatementListener listener)
    {
        super(connection, session);
        this.listener = listener;
    }

    /**
     * Executes the specified statement.
     * @param statement The statement to log.
     */
    @Override
    public ResultStream execute(SqlStatement statement) throws Exception
    {
        // Logged at level 2 as type name and SQL, before the listener sees the SQL.
        session.log(2, connection.getId(), SqlStatement.typeName(statement.getType()) + " " + statement.getSql());
        
        this.listener.onStatement(statement.getSql());
                        
        // Nothing is executed; callers get a NoOpStream.
        return new NoOpStream();
    }
}
