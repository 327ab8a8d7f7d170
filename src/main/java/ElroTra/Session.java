package ElroTra;

import java.util.Hashtable;
import java.util.Map;

/**
 * The driver's session: its connection properties, read by name without
 * regard to case, each with the default the property table of this driver
 * (ConnectionProperties) gives it, and the metadata of its tables.
 */
public abstract class Session {
	private static final ConnectionPropertyProvider PROPERTY_TABLE = ConnectionProperties.INSTANCE;
	private static Hashtable<String, String> defaults;
	private final Hashtable<String, String> properties = new Hashtable<String, String>();

	public Session(Map<String, String> properties) {
		for (Map.Entry<String, String> property : properties.entrySet())
			if (property.getValue() != null)
				this.properties.put(property.getKey().toLowerCase(), property.getValue());
	}

	/** The property's value, else its default, else null. */
	public String getString(String name) {
		String value = properties.get(name.toLowerCase());
		// A name missing from the connection string falls back to its default. A name unknown to
		// both gives null.
		return value != null ? value : defaults().get(name.toLowerCase());
	}

	/** The property's value as the connection string sets it, else null. */
	public String getSetting(String name) {
		return properties.get(name.toLowerCase());
	}

	/**
	 * Built once, on first use, under the class lock, and shared by every session.
	 */
	private static synchronized Hashtable<String, String> defaults() {
		if (defaults == null) {
			Hashtable<String, String> table = new Hashtable<String, String>();
			String[] entries = PROPERTY_TABLE.getProperties();
			// The property table is flat, with 19 entries per property: the name at offset 0 and
			// the default at offset 3. The second property's default is at index 22. A tail
			// shorter than four entries is skipped.
			for (int i = 0; i + 3 < entries.length; i += 19)
				table.put(entries[i].toLowerCase(), entries[i + 3]);
			defaults = table;
		}
		return defaults;
	}

	public String getCatalog() {
		return "AmazonDynamoDB";
	}

	public String getSchema() {
		return "AmazonDynamoDB";
	}

	/** The columns of the table, as DynamoDB describes it. */
	public abstract ColumnInfo[] fetchColumns(String catalog, String schema, String table) throws Exception;

	/** The columns of the table's secondary indexes. */
	public abstract KeyInfo[] fetchIndexes(String catalog, String schema, String table) throws Exception;

	/** The columns of the table's key. */
	public abstract KeyInfo[] fetchKeys(String catalog, String schema, String table) throws Exception;
}
