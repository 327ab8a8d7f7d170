/*
 * Gathers column definitions for one table from four sources: declared attributes, table metadata,
 * names a query references, and values met while walking nested items through the path callbacks.
 * Their types are merged into a TableSchema. buildSchema or getColumns then writes one schema row
 * per column, plus a SecondaryIndexName pseudo column, to the ResultBuilder. After those rows it
 * replays every data row handed to consume, renaming each field through name_mapping. Path
 * callbacks must arrive as balanced push and pop pairs, since the pops trim the shared path
 * builders by lengths computed from the popped name or index.
 */
package ElroTra;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
  Public class used to help dynamically build the system columns and determine the type information for dynamic/extended columns.
 */
public class DynamicSchemaBuilder implements PathListener, PairConsumer
{
  private final ResultBuilder rb;
  private final String table_name;
  private final SessionContext con;
  /**
   * Passed to makeUniqueName with each emitted column name.
   */
  private HashSet<String> columns_seen = new HashSet<String>();
  /**
   * Only the keys matter; addColumns fills the values with empty strings.
   */
  private Hashtable<String, String> key_columns = new Hashtable<String, String>();
  private final TableSchema tb_schema;
  /**
   * Maps a column name to a table of other:apiname, other:relativepath and other:fullpath, plus
   * other:index and other:indexhashkeys when known. addDynamicColumn reads it back for
   * non-flattened tables.
   */
  private Hashtable column_info = new Hashtable();
  /**
   * Lower-cased names the query references, used as a set. It is cleared when the query references
   * a literal attribute.
   */
  private Hashtable column_names = new Hashtable();
  /**
   * Maps a row's field key (a document path or attribute name) to the column name the row value is
   * emitted under.
   */
  private Hashtable name_mapping = new Hashtable();
  /**
   * Data rows buffered by consume until emitRows writes them after the schema rows.
   */
  private ArrayList<PairBuffer> m_rows = new ArrayList<PairBuffer>();
  private final boolean useSimpleNames;
  private final char m_separatorChar;

  // ---- some temporary variables to help keep track of the path information that we're visiting.
  //--------------------------------------------------------------------------------------------------------------------------------
  private final boolean m_IsFlattenedTable;
  private final Vector<String> m_pathNames = new Vector<String>();
  /**
   * Holds one entry per push: -1 for a key, the array index for an index. A run of non-negative
   * values at the end therefore marks nested array positions.
   */
  private final Vector<Integer> m_pathIndexes = new Vector<Integer>();
  /**
   * After key a, index 2 and key b, this holds ."a"[2]."b". m_relativePath holds a, 2 and b, each
   * preceded by the separator character, and m_indexPathBuilder holds .a[2].b.
   */
  private final StringBuilder m_fullPath = new StringBuilder();
  private final StringBuilder m_relativePath = new StringBuilder();
  /**
   * Stays empty until an index above 0 is pushed; from then on it follows the path in dotted form.
   */
  private final StringBuilder m_indexPathBuilder = new StringBuilder();
  //--------------------------------------------------------------------------------------------------------------------------------

  /**
    Gets the underlying table schema for this output builder.
   */
  public TableSchema getTableSchema()
  {
    return tb_schema;
  }
  
  /**
    Initializes a new output builder.
   */
  public DynamicSchemaBuilder(ResultBuilder rb, String table, boolean isFlattenedTable) throws DataException
  {
    con = (SessionContext)rb.getObject("connection");
    tb_schema = new TableSchema(con);
    useSimpleNames = con.getBoolean("UseSimpleNames", false);
    table_name = table;
    this.rb = rb;
    m_separatorChar = DynamoDbUtil.getSeparatorChar(con);
    m_IsFlattenedTable = isFlattenedTable;
  }

  public void setKeyColumns(Hashtable<String, String> keyColumns)
  {
    key_columns = keyColumns;
  }
  
  public void registerAttributes(Hashtable<String, Vector<String>> attributes)
  {
    for (Enumeration it = attributes.keys(); it.hasMoreElements();)
    {
      String name = (String)it.nextElement();
      Vector details = attributes.get(name);
      // details holds the attribute type at 0, an optional index name at 1 and optional index hash
      // keys at 2.
      String attributeType = (String)details.get(0);
      Hashtable ht;
      String type = AttributeTypes.typeOf(attributeType);
      StringBuilder apiNameBuilder = new StringBuilder();
      StringBuilder fullPath = new StringBuilder();
      SelectColumnMapper.appendQualifiedName(name, fullPath, apiNameBuilder, m_separatorChar);
      String relativeName = apiNameBuilder.toString();
      // The relative and full path metadata both get this same qualified path; only the api name
      // differs.
      String dynamoFullPath = fullPath.toString();
      ht = new Hashtable();
      ht.put("other:apiname", relativeName);
      ht.put("other:relativepath", dynamoFullPath);
      ht.put("other:fullpath", dynamoFullPath);
      if (details.size() > 1)
      {
        // set up the index information.
        if (!ConfigUtils.isEmpty((String)details.get(1)))
        {
          ht.put("other:index", details.get(1));
        }
        if (details.size() > 2)
        {
          // we also have hash keys, so include those in the metadata. 
          if (!ConfigUtils.isEmpty((String)details.get(2)))
          {
            ht.put("other:indexhashkeys", details.get(2));
          }
        }
      }
      column_info.put(name, ht);
      // Maps the name to itself, so emitRows keeps row fields with this name unless
      // addDynamicColumn later replaces the entry.
      name_mapping.put(name, name);
      tb_schema.addColumn(name, type, AttributeTypes.dynamoTypeOf(attributeType));
    }
  }
  
  public void addColumns(TableMetadata colMetadata) throws DataException
  {
    for (ColumnInfo c: colMetadata.getColumns())
    {
      // Pseudo columns are skipped entirely, so they become neither schema columns nor keys.
      if (!ConfigUtils.parseBoolean(c.getProperty("IsPseudoColumn"), false))
      {
        if (!m_IsFlattenedTable)
        {
          Hashtable ht = new Hashtable();
          ht.put("other:apiname", c.getProperty("other:apiname"));
          ht.put("other:relativepath", c.getProperty("other:relativepath"));
          ht.put("other:fullpath", c.getProperty("other:fullpath"));
          column_info.put(c.getName(), ht);
          // Rows carry fields keyed by full path, so this entry renames them to the metadata
          // column name.
          name_mapping.put(c.getProperty("other:fullpath"), c.getName());
        }
        if (c.isKey())
          key_columns.put(c.getName(), "");
        // Metadata columns record -1 as their dynamo type.
        tb_schema.addColumn(c.getName(), DataTypes.typeName(c.getType()), -1);
      }
    }
  }

  /**
    Remembers the column names referenced by the query.
   */
  public void registerColumnNames(QueryRequest in_tree)
  {
    List<AttributeRef> attributes = QueryAnalyzer.getReferencedAttributes(in_tree);
    for (AttributeRef attribute: attributes)
    {
      // if we have any dynamic attributes, we want to consider all dynamic fields
      if (attribute instanceof LiteralValue)
      {
        // if we need to consider all dynamic columns, then it doesn't help to remember other column names
        column_names.clear();
        // Stops at the first literal, so names after it are not added either. An empty
        // column_names adds no extra columns in buildColumns.
        break;
      }
      column_names.put(attribute.getName().toLowerCase(), "");
    }
  }

  public void buildSchema() throws DataException
  {
    buildColumns(null);
  }
  
  public ColumnInfo[] getColumns() throws DataException
  {
    ArrayList<ColumnInfo> newColumnList = new ArrayList<ColumnInfo>();
    buildColumns(newColumnList);
    return new ColumnBuilder(con, null).build(table_name, newColumnList, false);
  }
  
  private void buildColumns(List<ColumnInfo> newColumnList) throws DataException
  {
    // Works on a clone so column_names stays intact. Each schema column is struck from the clone
    // by its lower-cased name, leaving only referenced names the schema lacks. For example, with
    // schema columns Price and Id and a query naming price and color, only color remains and is
    // added below as a string column.
    Hashtable copy = (Hashtable)column_names.clone();
    for (String columnName: tb_schema.getColumnNames())
    {
      addDynamicColumn(columnName, newColumnList);
      copy.remove(columnName.toLowerCase());
    }
    for (Enumeration en = copy.keys(); en.hasMoreElements();)
    {
      String colName = (String)en.nextElement();
      StringBuilder apiNameBuilder = new StringBuilder();
      StringBuilder fullPath = new StringBuilder();
      SelectColumnMapper.appendQualifiedName(colName, fullPath, apiNameBuilder, m_separatorChar);
      String relativeName = apiNameBuilder.toString();
      String dynamoFullPath = fullPath.toString();
      // Names reaching here are lower case, as registerColumnNames stored them, and get dynamo
      // type code 2.
      tb_schema.addColumn(colName, "string", 2);
      Hashtable ht = new Hashtable();
      ht.put("other:apiname", relativeName);
      ht.put("other:relativepath", dynamoFullPath);
      ht.put("other:fullpath", dynamoFullPath);
      column_info.put(colName, ht);
      addDynamicColumn(colName, newColumnList);
    }
    // The index pseudo column follows every dynamic column and precedes the buffered data rows.
    addSecondaryIndexColumn(newColumnList);
    // now add all of the rows for each of the columns detected. 
    emitRows();
  }
  
  /**
    Adds a dynamic/extended column to the row builder information.
   */
  private void addDynamicColumn(String col, List<ColumnInfo> newColumnList) throws DataException
  {
    String dt = tb_schema.getType(col);
    Hashtable ci = (Hashtable)column_info.get(col);
    rb.setValue("@isschema", "true");
    rb.setValue("TableName", table_name);
    if (useSimpleNames)
    {
      // With simple names, the unique simple name is stored in name_mapping under the column name
      // (flattened) or its full path. emitRows then writes the matching data fields under that
      // name.
      String newCol = DynamoDbUtil.makeUniqueName(ConfigUtils.toSimpleName(col), columns_seen, true);
      rb.setValue("ColumnName", newCol);

      if (m_IsFlattenedTable)
        name_mapping.put(col, newCol);
      else
        name_mapping.put(ci.get("other:fullpath"), newCol);
    }
    else
    {
      // Without simple names no mapping entry is added, so row keys map as name_mapping already
      // has them.
      String uniqueColumnName = DynamoDbUtil.makeUniqueName(col, columns_seen, false);
      rb.setValue("ColumnName", uniqueColumnName);
    }
    rb.setValue("SystemDataType", dt);
    rb.setValue("Description", "Dynamic Column.");
    rb.setValue("other:filterable", "true");
    
    // check to see if this is a key column or not 
    if (key_columns != null && key_columns.containsKey(col))
    {
      rb.setValue("IsKey", "true");
    }

    // Date, time and datetime columns only accept IS and IS_NOT; every other type gets the full
    // comparison and list operator set.
    if (ConfigUtils.equalsIgnoreCase(dt, "datetime"))
    {
      rb.setValue("other:supportedoperators", "IS,IS_NOT");
    }
    else if (ConfigUtils.equalsIgnoreCase(dt, "date"))
    {
      rb.setValue("other:supportedoperators", "IS,IS_NOT");
    }
    else if (ConfigUtils.equalsIgnoreCase(dt, "time"))
    {
      rb.setValue("other:supportedoperators", "IS,IS_NOT");
    }
    else
    {
      rb.setValue("other:supportedoperators", "=,!=,>,<,>=,<=,IS,IS_NOT,IN,NOT_IN");
    }

    // Path metadata is only emitted for non-flattened tables. Flattened columns found through
    // valueFound have no column_info entry.
    if (!m_IsFlattenedTable)
    {
      rb.setValue("other:apiname", (String)ci.get("other:apiname"));
      rb.setValue("other:relativepath", (String)ci.get("other:relativepath"));
      rb.setValue("other:fullpath", (String)ci.get("other:fullpath"));
      rb.setValue("other:index", (String)ci.get("other:index"));
      rb.setValue("other:indexhashkeys", (String)ci.get("other:indexhashkeys"));
    }
    
    // extra information about the dynamodb type information for this specific column. 
    rb.setValue("other:dynamodatatype", tb_schema.getDynamoType(col) + "");

    // getColumns passes a list and collects a ColumnInfo built from the current row values.
    // buildSchema passes null and only commits rows.
    if (newColumnList != null)
    {
      ColumnInfo newColumn = rb.buildColumn();
      newColumn.setGenerated(true);
      ConfigUtils.copyRowInfo(rb.getCurrentRow(), newColumn, false);
      newColumnList.add(newColumn);
    }
    
    // dynamic columns are not standard columns
    rb.setValue("IsStandardColumn", "false");
    rb.commitRow();
  }
  
  /**
    Adds an additional column to the system tables to indicate which secondary index to use when evaluating the query.
   */
  private void addSecondaryIndexColumn(List<ColumnInfo> newColumnList) throws DataException
  {
    // Emitted once per build as a read-only pseudo column.
    rb.setValue("@isschema", "true");
    rb.setValue("TableName", table_name);
    rb.setValue("ColumnName", "SecondaryIndexName");
    rb.setValue("SystemDataType", "string");
    rb.setValue("Description", "A column for specifying which index to use when selecting data.");
    rb.setValue("IsReadOnly", "true");
    rb.setValue("IsPseudoColumn", "true");
    rb.setValue("IsStandardColumn", "true");
    if (newColumnList != null)
    {
      ColumnInfo newColumn = rb.buildColumn();
      newColumn.setGenerated(true);
      ConfigUtils.copyRowInfo(rb.getCurrentRow(), newColumn, false);
      newColumnList.add(newColumn);
    }
    rb.commitRow();
  }
  
  
  private void emitRows() throws DataException
  {
    for (PairBuffer r : m_rows)
    {
      // Each buffered row reactivates the current row and copies every field. Keys found in
      // name_mapping are renamed; all others are kept as they are.
      rb.getCurrentRow().setActive(true);
      for (int i = 0; i < r.getNames().size(); i++)
      {
        String key = r.getNames().get(i);
        if (name_mapping.containsKey(key))
          key = (String)name_mapping.get(key);
        rb.setValue(key, r.getValues().get(i));
      }
      rb.commitRow();
    }    
  }

  // Path callbacks used while visiting nested attributes.
  @Override
  public void keyPushed(String name)
  {
    // The full path quotes the name and joins it with a dot. The index path only grows once an
    // index has started it.
    m_relativePath.append(m_separatorChar).append(name);
    m_fullPath.append(".").append(quote(name));
    if (m_indexPathBuilder.length() > 0)
      m_indexPathBuilder.append(".").append(name);
    m_pathNames.add(name);
    m_pathIndexes.add(-1);
  }
  @Override
  public void indexPushed(int index)
  {
    m_pathIndexes.add(index);
    m_relativePath.append(m_separatorChar).append(index);
    m_fullPath.append("[").append(index).append("]");
    // With names [items] and indexes [-1, 2], the first index above 0 starts the index path as
    // .items[2]. The loop walks back over the trailing non -1 indexes, including the one just
    // pushed, so indexes [-1, 0, 1] give .items[0][1]. An index of 0 pushed before the index path
    // has started adds nothing.
    if (m_indexPathBuilder.length() == 0)
    {
      if (index > 0)
      {
        // we have a starting point for an index-eligible path. 
        m_indexPathBuilder.append(".").append(m_pathNames.get(m_pathNames.size() - 1));
        StringBuilder parentIndexBuilder = new StringBuilder();
        for (int i = m_pathIndexes.size() - 1; i >= 0; i--)
        {
          if (m_pathIndexes.get(i) != -1)
            parentIndexBuilder.insert(0, "]").insert(0, m_pathIndexes.get(i) + "").insert(0, "[");
          else
            break;
        }
        m_indexPathBuilder.append(parentIndexBuilder);
      }
      else return;
    }
    else
    {
      // add this on to the existing path. 
      m_indexPathBuilder.append("[").append(index).append("]");
    }
  }
  @Override
  public void indexPopped(int index)
  {
    m_pathIndexes.remove(m_pathIndexes.size() - 1);
    // Trims the separator plus the digits from the relative path, and the two brackets plus the
    // digits from the other paths; for index 12 that is 3 and 4 characters.
    m_relativePath.setLength(m_relativePath.length() - 1 - ((index + "").length()));
    m_fullPath.setLength(m_fullPath.length() - 2 - ((index + "").length()));
    if (m_indexPathBuilder.length() > 0)
    {
      m_indexPathBuilder.setLength(m_indexPathBuilder.length() - 2 - ((index + "").length()));
    }
  }
  @Override
  public void keyPopped(String name)
  {
    m_pathIndexes.remove(m_pathIndexes.size() - 1);
    // remove the separator (and quotes in the full path) along with the name.
    m_relativePath.setLength(m_relativePath.length() - 1 - name.length());
    m_fullPath.setLength(m_fullPath.length() - 3 - name.length());
    if (m_indexPathBuilder.length() > 0)
    {
      // Drops the dot and name that were appended in front.
      m_indexPathBuilder.setLength(m_indexPathBuilder.length() - 1 - name.length());
    }
    m_pathNames.remove(m_pathNames.size() - 1);
  }
  @Override
  public void valueFound(String path, String value, int marker)
  {
    // Drops the leading separator. A value therefore needs at least one prior push, since
    // substring(1) on an empty builder throws.
    String relativePath = m_relativePath.substring(1);
    if (m_IsFlattenedTable)
    {
      // add a column for each field, always
      this.tb_schema.mergeColumn(path, value, marker);
    }
    else
    {
      // Rows key this field by its document path; mapping it to the relative path lets emitRows
      // write it under the column name.
      this.name_mapping.put(path, relativePath);
      // The first value at a given relative path fixes its path metadata; later values only merge
      // type information.
      if (!column_info.containsKey(relativePath))
      {
        Hashtable ht = new Hashtable();
        ht.put("other:apiname", m_fullPath.substring(1));
        // Without an index path, the relative path metadata is just the innermost key name.
        ht.put("other:relativepath", m_indexPathBuilder.length() == 0? m_pathNames.get(m_pathNames.size() - 1) : m_indexPathBuilder.substring(1));
        ht.put("other:fullpath", path);
        column_info.put(relativePath, ht);
      }
      this.tb_schema.mergeColumn(relativePath, value, marker);
    }
  }
  private String quote(String name)
  {
    return "\"" + name + "\"";
  }

  @Override
  public void consume(PairBuffer row) throws DataException
  {
    // The result of copy() is held and written by emitRows only after the schema rows.
    m_rows.add(row.copy());
  }
}
