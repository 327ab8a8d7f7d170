package ElroTra;

import java.util.Hashtable;

/**
 * Reads a connection string into a session, and makes the session's HTTP
 * requests.
 */
public class ConnectionStringParser {
	/** "Name=Value;Name2=Value2" into its properties; a value may be quoted. */
	public static Hashtable<String, String> parse(String connectionString) {
		Hashtable<String, String> properties = new Hashtable<String, String>();
		StringBuilder name = new StringBuilder();
		StringBuilder value = new StringBuilder();
		StringBuilder part = name;
		char quote = 0;
		// A null string reads as empty and gives an empty table.
		String text = connectionString == null ? "" : connectionString;
		for (int i = 0; i <= text.length(); i++) {
			// One step past the end reads as ';', so the last pair is stored without a trailing
			// separator: "A=1" gives A=1.
			char c = i < text.length() ? text.charAt(i) : ';';
			if (quote != 0) {
				if (c == quote)
					quote = 0;
				else
					part.append(c);
			} else if ((c == '"' || c == '\'') && part == value && value.toString().trim().length() == 0) {
				// A quote opens only at the start of a value, after nothing but blanks; inside it
				// ';' and '=' are kept as text.
				quote = c;
				value.setLength(0);
			} else if (c == '=' && part == name) {
				// Only the first '=' starts the value; later ones belong to it, as in "K=a=b".
				part = value;
			} else if (c == ';') {
				// A pair with a blank name is dropped; a repeated name keeps its last value.
				if (name.toString().trim().length() > 0)
					properties.put(name.toString().trim(), value.toString().trim());
				name.setLength(0);
				value.setLength(0);
				part = name;
			} else {
				part.append(c);
			}
		}
		return properties;
	}

	/** A request that keeps to the session's Timeout. */
	public static HttpRequest createRequest(SessionContext context) {
		return new HttpRequest(context.getInt("Timeout", 60));
	}

	/** The table's columns; the session's metadata keeps them. */
	public static TableMetadata getTableMetadata(Session session, String table) throws DriverException {
		return ((SessionContext) session).getTableMetadata(session.getCatalog(), session.getSchema(), table);
	}

	/** The columns of the statement's table. */
	public static TableMetadata getColumnInfo(SessionContext session, FromItem table) throws DriverException {
		return getTableMetadata(session, table.getName());
	}

	/** Whether the statement writes rows read from a working table (WriteOperation's form of a write). */
	public static boolean isStreaming(QueryRequest statement) {
		return getSql(statement) != null;
	}

	/** The working table the statement's rows are read from, or null. */
	public static String getSql(QueryRequest statement) {
		return statement.sql;
	}

	/** Whether the results are still to be given: none have been added yet. */
	public static boolean isApplicable(RowWriter results) {
		return results.getRowCount() == 0;
	}
}
