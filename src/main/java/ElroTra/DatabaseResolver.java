/*
 * Base for resolvers that run the SQL text of a COM_QUERY packet against a database chosen from
 * the statement's target names. handle parses the text with the MySQL dialect and calls execute.
 * execute calls resolve, which picks the database and then checks access from the same names
 * array, and runs the statement through executorFor, which by default returns the database itself.
 * The reply is the cursor's rows or an OK packet. sharedCache is static, so every resolver
 * instance shares one.
 */
package ElroTra;

abstract class DatabaseResolver implements Resolver {
	protected final ClientSession session;
	protected ClientConnection connection;
	protected final ResolverHelper helper;
	protected final static CacheStore sharedCache = new CacheStore();

	/** 
	 Creates a new instance.
	 @param connection The connection.
	 */
	protected DatabaseResolver(ClientConnection connection, ClientSession session) {
		this.connection = connection;
		this.session = session;
		helper = new ResolverHelper(this.connection);
	}

	protected Database getDatabase(String name) throws Exception {
		DatabaseEntry entry = connection.getRegistry().find(name);
		if (entry != null) {
			return entry.getHandle();
		}

		throw DriverExceptions.wrap(new DatabaseException(ConfigUtils.format("Unknown database '{0}'.", new Object[] {name})));
	}

	/** 
	 Resolves the specified target database.
	 @param target The target.
	 @return The target database.
	 */
	protected Database resolveDatabase(String[] target) throws Exception {
		// More than one target name can only run against the session's default database, and
		// without one the query is rejected.
		if (target.length > 1) {
			if (connection.getSession().defaultDatabase == null) {
				throw new UnsupportedQueryException(ErrorFactory.localize("The Query on multiple databases is not supported."));
			}
			return connection.getSession().defaultDatabase;
		}

		// With no names, the connection's selected database is used, or INFORMATION_SCHEMA when
		// none is selected.
		if (target.length == 0) {
			if (connection.hasDatabaseSelected()) {
				target = new String[] {connection.getDatabaseName()};
			} else {
				target = new String[] {"INFORMATION_SCHEMA"};
			}
		}

		String targetName = target[0];
		DatabaseEntry entry = connection.getRegistry().find(targetName);
		if (entry == null) {
			throw DriverExceptions.wrap(new DatabaseException(ConfigUtils.format("Unknown database '{0}'.", new Object[] {targetName})));
		} else if (ConfigUtils.equalsIgnoreCase("INFORMATION_SCHEMA", targetName) || ConfigUtils.equalsIgnoreCase("mysql", targetName) || ConfigUtils.equalsIgnoreCase("CData", targetName)) {
			return entry.getHandle();
		} else if (connection.getSession().defaultDatabase != null) {
			return connection.getSession().defaultDatabase;
		}

		return entry.getHandle();
	}

	protected void checkAccess(ExecuteRequest node, String[] target) {
		// Statements with several names, or with no target request, skip the check.
		if (target.length > 1 || node.getTarget() == null)
			return;

		if (target.length == 0) {
			if (connection.hasDatabaseSelected()) {
				target = new String[] {connection.getDatabaseName()};
			} else {
				target = new String[] {"INFORMATION_SCHEMA"};
			}
		}

		// INFORMATION_SCHEMA and mysql skip the check, but CData, unlike in resolveDatabase, does
		// not.
		if (ConfigUtils.equalsIgnoreCase("INFORMATION_SCHEMA", target[0]) || ConfigUtils.equalsIgnoreCase("mysql", target[0]))
			return;
		NodeVisitor visitor = null;
		// The visitor is built with a different mode depending on whether a default database
		// exists, and with one it is also given the target name.
		if (connection.getSession().defaultDatabase == null) {
			visitor = new DatabaseAccessVisitor(null, 1);
		} else {
			visitor = new DatabaseAccessVisitor(null, 3);
			((DatabaseAccessVisitor) visitor).setDatabase(target[0]);
		}
		visitor.run(node.getTarget(), null, Scope.forStatement(node.getTarget()));
	}

	/**
	 Runs the statement of a COM_QUERY packet and replies with its rows, or OK with the rows it changed.
	 */
	public CommandResult handle(Packet packet) throws Exception {
		String sql = ((QueryText) packet).text;
		SqlStatement statement = new SqlStatement(sql, new SqlParser(sql, MySqlDialect.getInstance()).parse());
		ResultStream result = execute(statement);
		// Only a cursor with rows is sent as a result set; anything else becomes an OK packet
		// carrying the cursor's update count, or 0 when the result is not a cursor.
		if (result instanceof Cursor && ((Cursor) result).hasRows())
			return session.rows((Cursor) result);
		return new PacketWriteTask(connection, new OkPacket(result instanceof Cursor ? ((Cursor) result).getUpdateCount() : 0, 0, 0, ""), false);
	}

	public ResultStream execute(SqlStatement statement) throws Exception {
		return executorFor(resolve(statement)).execute(statement, new ParameterList());
	}

	/**
	 Resolves the database of the statement and checks its access to it.
	 */
	Database resolve(SqlStatement statement) throws Exception {
		String[] target = statement.getDatabaseNames();
		Database database = resolveDatabase(target);
		checkAccess(statement.getExecuteRequest(), target);
		return database;
	}

	protected Database executorFor(Database database) {
		return database;
	}
}
