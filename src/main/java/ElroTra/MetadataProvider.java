/*
 * Callers ask it for a table's columns, its key and index columns, and its references, by catalog,
 * schema and table; getTable looks a table up by its name alone.
 */
package ElroTra;

/**
 * A source of table metadata: columns, keys and indexes of a table.
 */
public interface MetadataProvider {
	public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName) throws Exception;
	public KeyInfo[] getIndexes(String catalogPattern, String schemaPattern, String tablePattern) throws Exception;
	public KeyInfo[] getKeys(String catalogPattern, String schemaPattern, String tablePattern) throws Exception;
	public ReferenceInfo[] getReferences(String catalogName, String schemaName, String tableName) throws Exception;
	public String getCatalog();
	public String getSchema();
	/**
	 * Unlike the other lookups, this one declares DriverException, not any Exception.
	 */
	public TableMetadata getTable(String tableName) throws DriverException;
}
