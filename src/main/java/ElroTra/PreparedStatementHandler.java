/*
 * Handles a packet that names a prepared statement by its id. It logs the command, looks the
 * statement up in the shared registry and resets that statement's parameter array. It then replies
 * with an OK packet through a PacketWriteTask.
 */
package ElroTra;

final class PreparedStatementHandler extends DatabaseResolver
{
    private final PreparedStatementRegistry preparedStatements;

    public PreparedStatementHandler(ClientConnection connection, ClientSession session,
        PreparedStatementRegistry preparedStatements)
    {
        super(connection, session);
        this.preparedStatements = preparedStatements;
    }

    @Override
    public CommandResult handle(Packet packet) throws Exception
    {
        // Log request
        session.log(
            2,
            this.connection.getId(),
            Packet.commandName(packet.getCommand()) + " " + packet.getStatementId());

        // Get prepared statement
        PreparedQuery statement = this.preparedStatements.find(packet.getStatementId());
        // An unknown or expired statement id fails the packet with a wrapped DatabaseException;
        // nothing is written to the client on this path.
        if (statement == null)
            throw DriverExceptions.wrap(new DatabaseException(ConfigUtils.format("No prepared SQL statement.")));

        // Gives the statement a new, empty value array with one slot per declared parameter,
        // discarding any values bound earlier.
        statement.arrayData = new Object[statement.parameters.length];

        // Get next state
        return new PacketWriteTask(
            this.connection,
            new OkPacket(0, 0, 0, ""),
            false);
    }
}
