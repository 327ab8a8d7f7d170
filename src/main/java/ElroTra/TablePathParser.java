/*
 * Resolves a table name that may be a path. The name is split on the separator. If the whole name
 * is not a known table, the first part names the base table and the remaining parts build a
 * quoted, dot-joined filter path and a key path joined by the separator. The getters return what
 * the last parse call set. A name found directly in metadata sets only the API name.
 */
package ElroTra;

public class TablePathParser
{
    private char separator;
    private MetadataProvider metadata;
    private String tableName;
    private String tableApiName;
    private String keyPath = null;
    private String filterPath = null;
    
    /**
     * Takes the separator and the metadata for the session's current catalog and schema.
     */
    public TablePathParser(SessionContext sessionContext) throws DriverException
    {
        this.separator = DynamoDbUtil.getSeparatorChar(sessionContext);
        this.metadata = sessionContext.getMetadata(sessionContext.getCatalog(), sessionContext.getSchema(), null);
    }
    
    public TablePathParser(MetadataProvider metaData, char separator)
    {
        this.metadata = metaData;
        this.separator = separator;
    }
    
    public String getTableApiName()
    {
        return this.tableApiName;
    }
    
    public String getKeyPath()
    {
        return this.keyPath;
    }
    
    public String getFilterPath()
    {
        return this.filterPath;
    }
    
    public String getTableName() {
        return this.tableName;
    }
    
    public TablePathParser parse(String tableName) throws DriverException
    {
        this.tableName = tableName;
        StringBuilder filter = new StringBuilder();
        StringBuilder key = new StringBuilder();
        
        String[] parts = ConfigUtils.split(tableName, this.separator);
        
        TableMetadata table = null;
        
        // Lookup failures are ignored, so an unknown name falls through to path parsing.
        try
        {
            table = metadata.getTable(tableName);
        }
        catch (Exception e)
        {
        }
        
        if (table != null)
        {
            this.tableApiName = table.getProperty("other:tableApiName");
            
            return this;
        }
        
        // A single-part name that is not a known table has no path, so it is rejected with error
        // 393220.
        if (parts.length == 1)
        {
            throw ErrorFactory.newException(393220,
                    ErrorSource.SQL,
                    "Invalid table name : {0}.",
                    new Object[]{tableName});
        }
        
        // Unlike the lookup above, any failure from this lookup propagates.
        this.tableApiName = metadata.getTable(parts[0]).getProperty("other:tableApiName");
        
        // isTable stays true until the first [x]. isKey turns on at the first numeric index other
        // than [0], and from then on every name joins the key.
        boolean isTable = true;
        boolean isKey = false;
        
        for (int i = 1; i < parts.length; i++)
        {
            String name = parts[i];
            
            // The last part gets no trailing separator in either path.
            boolean end = i == parts.length - 1;
            
            String filterSeparator = end ? "" : ".";
            String keySeparator = end ? "" : this.separator + "";
            
            // With separator '.', "T.a.[x].b" gives filter "a" in quotes and key "a.b".
            if (name.equals("[x]"))
            {
                if (isTable)
                {
                    filter.setLength(filter.length() - 1);
                    isTable = false;
                }
                
                key.append(parts[i-1]);
                key.append(keySeparator);
            }
            else if (name.startsWith("[") && name.endsWith("]") &&
                    ConfigUtils.isInteger(name.substring(1, name.length() - 1)))
            {
                // The index attaches to the previous quoted name by removing its trailing dot. For
                // example, "T.a.[2]" gives filter "a"[2] and key a[2], while [0] leaves the key
                // empty.
                if (isTable)
                {
                    filter.setLength(filter.length() - 1);
                    filter.append(name);
                    filter.append(filterSeparator);
                }
                
                if (!isKey && !name.equals("[0]"))
                {
                    isKey = true;
                    
                    key.append(parts[i-1]);
                    key.append(name);
                    key.append(keySeparator);
                }
            }
            else
            {
                if (isTable)
                {
                    filter.append("\"");
                    filter.append(name);
                    filter.append("\"");
                    filter.append(filterSeparator);
                }
                
                // A plain name joins the key only after an index has started it, or when it is the
                // last part.
                if (isKey || end)
                {
                    key.append(name);
                    key.append(keySeparator);
                }
            }
        }
        
        // Empty builders become null rather than empty strings.
        this.filterPath = filter.length() == 0 ? null : filter.toString();
        this.keyPath = key.length() == 0 ? null : key.toString();
        
        return this;
    }
}
