package ElroTra;

import java.util.Hashtable;

/**
 * Cache for table and key metadata of a session.
 */
final class MetadataCache implements MetadataProvider{
	private final Session delegate;
	private String cachedCatalog;
	private String cachedSchema;
	private Hashtable<String,TableMetadata> tableCache=new Hashtable<String,TableMetadata>();
	private Hashtable<String,KeyInfoSet> keyCache=new Hashtable<String,KeyInfoSet>();
	/**
	 * Constructor for class MetadataCache.
	 */
	public MetadataCache(Session session) {
		delegate=session;
	}
	/**
	 * Gets the column metadata information for the specified table.
	 * @return A list of column information objects (ColumnInfo)
	 */
	@Override
	public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName) throws Exception {
		String key=CacheKeys.of(catalogName,schemaName,tableName);
		// Columns are fetched once per catalog, schema and table key. They stay cached until
		// clearCaches.
		if(!tableCache.containsKey(key)) {
			tableCache.put(key,new TableMetadata(delegate.fetchColumns(catalogName, schemaName, tableName)));
		}
		return tableCache.get(key).getColumns();
	}
	/**
	 * Gets the index metadata information for the table in the delegate.
	 * @param catalogPattern The catalog pattern to find the table.
	 * @param schemaPattern The schema pattern to find the table.
	 * @param tablePattern The table name to find the table.
	 * @return A list of key information objects (KeyInfo), 
	 *     or the empty list when nothing matches
	 */
	@Override
	public KeyInfo[] getIndexes(String catalogPattern, String schemaPattern, String tablePattern) throws Exception {
		String key=CacheKeys.of(catalogPattern,schemaPattern,tablePattern);
		if(!keyCache.containsKey(key)) {
			KeyInfo[] keys=new KeyInfo[0];
			// A SessionContext is asked through queryIndexes; any other session through
			// fetchIndexes.
			if (delegate instanceof SessionContext) {
				keys = ((SessionContext) delegate).queryIndexes(catalogPattern, schemaPattern, tablePattern).toArray();
			} else { 
				keys = delegate.fetchIndexes(catalogPattern, schemaPattern, tablePattern);
			}
			// Null or empty results are not cached, so the next call queries the session again. A
			// null result is returned as an empty array.
			if(keys == null)return new KeyInfo[0];
			if(keys.length==0) return keys;
			keyCache.put(key,new KeyInfoSet(keys));
		}
		return keyCache.get(key).toArray();
	}
	/**
	 * Gets the key metadata information for the table in the delegate.
	 * @param catalogPattern The catalog pattern to find the table.
	 * @param schemaPattern The schema pattern to find the table.
	 * @param tablePattern The table name to find the table.
	 * @return A list of key information objects (KeyInfo), 
	 *     or the empty list when nothing matches
	 */
	@Override
	public KeyInfo[] getKeys(String catalogPattern, String schemaPattern, String tablePattern) throws Exception {
		// The "keys:" prefix keeps key results apart from index results for the same table in the
		// shared keyCache.
		String key="keys:"+CacheKeys.of(catalogPattern,schemaPattern,tablePattern);
		if(!keyCache.containsKey(key)) {
			KeyInfo[] keys=new KeyInfo[0];
			if (delegate instanceof SessionContext) {
				keys = ((SessionContext) delegate).queryKeys(catalogPattern, schemaPattern, tablePattern).toArray();
			} else { 
				keys = delegate.fetchKeys(catalogPattern, schemaPattern, tablePattern);
			}
			if(keys == null) return new KeyInfo[0];
			if(keys.length==0) return keys;
			keyCache.put(key,new KeyInfoSet(keys));
		}
		return keyCache.get(key).toArray();
	}
	
	/**
	 * Gets the table of that name in the connected catalog and schema.
	 * @return The table's columns, with its name in DynamoDB as other:tableApiName
	 */
	@Override
	public TableMetadata getTable(String tableName) throws DriverException {
		try {
			// Called only to fill tableCache. The lookup below builds the same key from the cached
			// catalog and schema.
			getColumns(getCatalog(), getSchema(), tableName);
		} catch(Exception e) {
			throw DriverExceptions.wrap(e);
		}
		TableMetadata table=tableCache.get(CacheKeys.of(getCatalog(), getSchema(), tableName));
		// The property is set on the cached object itself, so every caller holding this table sees
		// the latest value.
		table.setProperty("other:tableApiName", delegate instanceof SessionContext ? ((SessionContext) delegate).getTableApiName(tableName) : tableName);
		return table;
	}

	@Override
	public ReferenceInfo[] getReferences(String catalogName, String schemaName, String tableName) throws Exception {
		return new ReferenceInfo[0];
	}

	/**
	 * Gets the name of the connected catalog.
	 * @return The name of the connected catalog
	 */
	@Override
	public String getCatalog()  {
		// Cached on first read. A null from the session is fetched again on each call.
		if(cachedCatalog==null) {
			cachedCatalog=delegate.getCatalog();
		}
		return cachedCatalog;
	}
	/**
	 * Gets the name of the connected schema.
	 * @return The name of the connected schema
	 * @see MetadataProvider
	 */
	@Override
	public String getSchema() {
		if(cachedSchema==null) {
			cachedSchema=delegate.getSchema();
		}
		return cachedSchema;
	}

	public void clearCaches() {
		keyCache.clear();
		tableCache.clear();
		// Catalog and schema are reset too, so the next lookup reads them from the session again.
		cachedCatalog = null;
		cachedSchema = null;
	}
}
