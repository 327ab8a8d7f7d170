package ElroTra;

/**
 * One column of a table's key or of one of its indexes.
 */
public class KeyInfo {
	private final String tableName;
	private final String indexName;
	private final String columnName;
	private final boolean hashKey;

	public KeyInfo(String tableName, String indexName, String columnName, boolean hashKey) {
		this.tableName = tableName;
		this.indexName = indexName;
		this.columnName = columnName;
		this.hashKey = hashKey;
	}

	public String getTableName() {
		return tableName;
	}

	/** The index name; "PRIMARY" for the table's own key. */
	public String getIndexName() {
		return indexName;
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean isHashKey() {
		return hashKey;
	}
}
