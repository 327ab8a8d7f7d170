package ElroTra;

import java.util.Hashtable;

/**
 * The columns of a table, with the table's own properties
 * (other:tableApiName, the table's name in DynamoDB).
 */
public class TableMetadata {
	private final ColumnInfo[] columns;
	private final Hashtable<String, String> properties = new Hashtable<String, String>();

	public TableMetadata(ColumnInfo[] columns) {
		this.columns = columns == null ? new ColumnInfo[0] : columns;
	}

	public ColumnInfo[] getColumns() {
		return columns;
	}

	public int getColumnCount() {
		return columns.length;
	}

	public ColumnInfo getColumn(int index) {
		return columns[index];
	}

	/** The column of that name, without regard to case, or null. */
	public ColumnInfo getColumn(String name) {
		for (ColumnInfo column : columns)
			if (column.getName().equalsIgnoreCase(name))
				return column;
		return null;
	}

	/** The index of the column of that name, without regard to case, or -1. */
	public int findColumnIndex(String name, Object options) {
		for (int i = 0; i < columns.length; i++)
			if (columns[i].getName().equalsIgnoreCase(name))
				return i;
		return -1;
	}

	public String getColumnProperty(int index, String name) {
		return columns[index].getProperty(name);
	}

	/** Whether the column stands for a DynamoDB attribute (a pseudo column does not). */
	public boolean isMapped(int index) {
		return !ConfigUtils.parseBoolean(columns[index].getProperty("IsPseudoColumn"), false)
				&& !ConfigUtils.isEmpty(columns[index].getProperty("other:fullpath"));
	}

	public boolean hasColumn(String name) {
		return getColumn(name) != null;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		if (value != null)
			properties.put(name, value);
	}
}
