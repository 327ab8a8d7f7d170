/*
 * Holds one JDBC connection that later statements reuse. The setters only change the fields read
 * by connect(), so new values take effect at the next connect. Each connect closes the previous
 * connection before opening its replacement, and SQL errors come back as ParseException with the
 * server's error code.
 */
package ElroTra;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The engine behind DelegatingListener: a database client over the MySQL protocol, on
 * MySQL Connector/J. "\connect user:password@host:port/database" (as in MySQL Shell; each
 * part may be left out for the set one) opens the connection; any other statement runs on
 * it (opened with the settings first if need be). A result comes back as its rows, tab
 * between values and a line per row, its columns going to onColumnInfo and their tables to
 * onTableInfo; an update count
 * and the server's warnings go to onMessage.
 */
class ServerConnection {
	private MetadataCallbacks events;
	private Object owner;
	public boolean initializing;

	private boolean secure;
	/**
	 * In seconds; connect() multiplies it by 1000 for the driver's connect and socket timeouts, so
	 * 60 gives 60000.
	 */
	private int timeout = 60;
	private int port = 3305;
	private String host = "";
	private String database = "";
	private String user = "";
	private String password = "";
	private boolean readOnly;

	private Connection connection;

	public ServerConnection(MetadataCallbacks events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setSecure(boolean secure) { this.secure = secure; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public void setPort(int port) { this.port = port; }
	public void setHost(String host) { this.host = host; }
	public void setDatabase(String database) { this.database = database; }
	public void setUser(String user) { this.user = user; }
	public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }

	public String executeQuery(String sql) {
		try {
			String text = sql.trim();
			// The prefix is matched ignoring case, and the rest after the first space is the
			// connection string; the reply is the server's product version.
			if (text.toLowerCase().startsWith("\\connect ") || text.toLowerCase().startsWith("\\c ")) {
				connect(text.substring(text.indexOf(' ') + 1).trim());
				return connection.getMetaData().getDatabaseProductVersion();
			}
			// connect("") finds no "@", "/" or ":", so every part comes from the settings.
			if (connection == null || connection.isClosed())
				connect("");
			try (Statement statement = connection.createStatement()) {
				boolean rows = statement.execute(text);
				// Warnings go out as "code message" before the update count or rows.
				for (SQLWarning warning = statement.getWarnings(); warning != null; warning = warning.getNextWarning())
					events.onMessage(warning.getErrorCode() + " " + warning.getMessage());
				if (!rows) {
					int count = statement.getUpdateCount();
					events.onMessage(count + " rows affected");
					return String.valueOf(count);
				}
				try (ResultSet result = statement.getResultSet()) {
					return rows(result);
				}
			}
		} catch (SQLException e) {
			throw new ParseException(e, e.getErrorCode(), e.getMessage());
		}
	}

	private String rows(ResultSet result) throws SQLException {
		ResultSetMetaData meta = result.getMetaData();
		int columns = meta.getColumnCount();
		Hashtable<String, Integer> tables = new Hashtable<String, Integer>();
		for (int i = 1; i <= columns; i++) {
			// Only columns with a table name are counted, per catalog and table joined by a tab:
			// two columns of table t in catalog db give the key db, tab, t with count 2. Iteration
			// over the Hashtable is unordered, so onTableInfo need not follow column order.
			if (meta.getTableName(i).length() > 0)
				tables.merge(meta.getCatalogName(i) + "\t" + meta.getTableName(i), 1, Integer::sum);
			// Nullability is false only for columnNoNulls, so an unknown one is reported as
			// nullable.
			events.onColumnInfo(meta.getColumnLabel(i), meta.getTableName(i), meta.getColumnTypeName(i), meta.getColumnType(i),
					new int[] { meta.getPrecision(i), meta.getScale(i) },
					new boolean[] { meta.isNullable(i) != ResultSetMetaData.columnNoNulls },
					new int[] { meta.getColumnDisplaySize(i) }, new String[] { meta.getCatalogName(i), meta.getSchemaName(i) });
		}
		for (String table : tables.keySet())
			events.onTableInfo(table.substring(0, table.indexOf('\t')), table.substring(table.indexOf('\t') + 1), tables.get(table));
		StringBuilder out = new StringBuilder();
		while (result.next()) {
			// A SQL NULL comes back from getString as null and is appended as the text "null".
			for (int i = 1; i <= columns; i++)
				out.append(i > 1 ? "\t" : "").append(result.getString(i));
			out.append('\n');
		}
		return out.toString();
	}

	/** user[:password]@host[:port][/database], each part defaulting to the settings. */
	private void connect(String uri) throws SQLException {
		String name = user, secret = password, address = host.length() > 0 ? host : "localhost", schema = database;
		int serverPort = port;
		// The last "@" splits credentials from location, and the first ":" splits user from
		// password; with an "@" but no ":" the password is empty, not the set one.
		// "bob@db1:3307/sales" gives user bob, host db1, port 3307 and database sales.
		int at = uri.lastIndexOf('@');
		if (at >= 0) {
			String credentials = uri.substring(0, at);
			int colon = credentials.indexOf(':');
			name = colon < 0 ? credentials : credentials.substring(0, colon);
			secret = colon < 0 ? "" : credentials.substring(colon + 1);
		}
		String location = uri.substring(at + 1);
		int slash = location.indexOf('/');
		if (slash >= 0) {
			schema = location.substring(slash + 1);
			location = location.substring(0, slash);
		}
		int colon = location.lastIndexOf(':');
		if (colon >= 0) {
			// A port that is not a number throws NumberFormatException, which the SQLException
			// handler in executeQuery does not convert.
			serverPort = Integer.parseInt(location.substring(colon + 1));
			location = location.substring(0, colon);
		}
		if (location.length() > 0)
			address = location;
		Properties properties = new Properties();
		properties.setProperty("user", name);
		properties.setProperty("password", secret);
		properties.setProperty("sslMode", secure ? "REQUIRED" : "DISABLED");
		properties.setProperty("connectTimeout", String.valueOf(timeout * 1000));
		properties.setProperty("socketTimeout", String.valueOf(timeout * 1000));
		// If opening the new connection then fails, the field still holds the closed one, and the
		// next statement reconnects with the settings.
		if (connection != null)
			connection.close();
		connection = DriverManager.getConnection("jdbc:mysql://" + address + ":" + serverPort + "/" + schema, properties);
		connection.setReadOnly(readOnly);
	}
}
