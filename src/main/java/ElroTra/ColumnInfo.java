package ElroTra;

import java.util.Hashtable;

/**
 * A column of a driver table: its name, SQL type (java.sql.Types), whether
 * it is part of the key, and its "other:*" properties (other:apiname,
 * other:fullpath, other:dynamodatatype, other:index, other:indexhashkeys).
 */
public class ColumnInfo {
	private final String name;
	private final int type;
	private final boolean key;
	private final Hashtable<String, String> properties = new Hashtable<String, String>();

	public ColumnInfo(String name, int type, boolean key) {
		this.name = name;
		this.type = type;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean isKey() {
		return key;
	}

	/** Key columns take no null. */
	public boolean isNotNullable() {
		return key;
	}

	/** Marks a column found from the items rather than described by DynamoDB. */
	public void setGenerated(boolean generated) {
		setProperty("IsGenerated", String.valueOf(generated));
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		if (value != null)
			properties.put(name, value);
	}
}
