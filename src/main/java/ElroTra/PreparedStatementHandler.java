package ElroTra;

final class PreparedStatementHandler extends DatabaseResolver
{
    private final PreparedStatementCache preparedStatements;

    public PreparedStatementHandler(ClientConnection connection, ServerContext context,
        PreparedStatementCache preparedStatements)
    {
        super(connection, context);
        this.preparedStatements = preparedStatements;
    }

    @Override
    public ProtocolState handle(RequestPacket packet) throws Exception
    {
        // Log request
        session.log(
            2,
            this.connection.getId(),
            RequestPacket.getCommandName(packet.getCommand()) + " " + packet.getStatementName());

        // Get prepared statement
        PreparedSqlStatement statement = this.preparedStatements.get(packet.getStatementName());
        if (statement == null)
            throw DriverExceptions.wrap(new DatabaseException(ConfigUtils.format("No prepared SQL statement.")));

        statement.parameterValues = new Object[statement.parameters.length];

        // Get next state
        return new PacketWriteTask(
            this.connection,
            this.sharedCache,
            false);
    }
}
