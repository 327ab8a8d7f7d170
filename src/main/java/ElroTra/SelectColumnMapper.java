/*
 * Works out which columns to request for a single-table query and how result paths map back to the
 * query's column names. The constructor takes the select list, table metadata, schema information
 * and path separator from the session and request; setPath and setUseFullNames must be called
 * before resolve. resolve either follows the access path or registers each selected column as a
 * ColumnAlias, collapses to * when all ordinary columns are selected, and otherwise chooses a
 * unique alias per column; sortedColumns and getResultNames then return the outcome. Nothing is
 * reset, so each resolve call adds to the columns already collected.
 */
package ElroTra;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class SelectColumnMapper
{
  private final ObjectList<AttributeRef> selectColumns;
  private final TableMetadata tableMetadata;
  private final MetadataProvider schemaInfo;
  private final String tableName;
  private final char separator;
  private String path = null;
  private boolean useFullNames = false;

  /**
   * Counts per simple name, the last path segment, used to spot names that appear more than once.
   */
  private final Hashtable nameCounts = new Hashtable();
  /**
   * Keyed by the column name as written in the select list.
   */
  private final Hashtable aliasEntries = new Hashtable();
  /**
   * Maps a result path or alias to the column name it belongs to.
   */
  private final Hashtable resultNames = new Hashtable();
  private final ObjectList<AttributeRef> selectedColumns = new ObjectList<AttributeRef>();

  public SelectColumnMapper setPath(String path) { this.path = path; return this; }
  public SelectColumnMapper setUseFullNames(boolean value)
  {
    this.useFullNames = value; return this;
  }

  @SuppressWarnings("rawtypes")
  public Hashtable getResultNames() 
  {
     return resultNames;
  }

  /**
   * Without sort, the list is returned in the order columns were added. With sort, names are
   * ordered ignoring case and the list is rebuilt in place; two columns with the same name both
   * map to the last one, so names a, a give that last column twice.
   */
  public ObjectList<AttributeRef> sortedColumns(boolean sort) {
    if(!sort) 
    {
      return selectedColumns;
    }

    String[] columnsArray = new String[selectedColumns.size()];

    @SuppressWarnings("rawtypes")
    Hashtable columns = new Hashtable<>();

    for(int i = 0; i < selectedColumns.size(); i++) {
      columnsArray[i] = selectedColumns.get(i).getName();
      columns.put(columnsArray[i], selectedColumns.get(i));
    }
    
    ConfigUtils.sortArray(columnsArray);

    selectedColumns.clear();
    
    for(String col : columnsArray) {
      selectedColumns.add((AttributeRef)columns.get(col));
    }

    return selectedColumns;
  }

  /**
   * All inputs come from the session's current catalog and schema; the table name is read from the
   * request's query.
   */
  public SelectColumnMapper(SessionContext session, ExecuteRequest apiRequest) throws DriverException
  {
    selectColumns = apiRequest.getQuery().getAttributes();
    schemaInfo = session.getMetadata(session.getCatalog(), session.getSchema(), null);
    tableName = apiRequest.getQuery().getTableName();
    tableMetadata = session.getTableMetadata(session.getCatalog(), session.getSchema(), apiRequest.getQuery().getTableName());
    separator = DynamoDbUtil.getSeparatorChar(session);
  }

  public SelectColumnMapper resolve() throws DriverException
  {
    // If access path is specified, no SELECT list lookup is required
    if(!ConfigUtils.isEmpty(path))
    {
      // The path column comes first, then every key column, and each column that has a full-path
      // property also gets a result-name entry.
      addColumn(path);

      for(int i = 0; i < tableMetadata.getColumnCount(); i++)
      {
        // The parent's key, which each element row carries
        if(tableMetadata.getColumn(i).isKey())
        {
          addColumn(tableMetadata.getColumn(i).getName());
        }
        String fullPath = tableMetadata.getColumnProperty(i, "other:fullpath");
        if(!ConfigUtils.isEmpty(fullPath)) 
        {
          resultNames.put(fullPath, tableMetadata.getColumn(i).getName());
        }
      }

      return this;
    }

    // Set when the select list holds a star or a function call or literal named document, ignoring
    // case; registration stops at that item.
    boolean selectStar = false;
    for(AttributeRef selectColumn : selectColumns)
    {
      if(selectColumn instanceof FunctionCall || selectColumn instanceof LiteralValue)
      {
        if(ConfigUtils.equalsIgnoreCase(selectColumn.getName(), "document") || "*".equals(selectColumn.getName()))
        {
          selectStar = true;
          break;
        }
      }

      // Function calls and literals with other names are registered like columns.
      registerColumn(selectColumn.getName());
    }

    // Collapse to * when every non-pseudo column is selected
    @SuppressWarnings("rawtypes")
    Hashtable notfound = (Hashtable)aliasEntries.clone(); 

    // The star collapse requires every non-pseudo table column to be registered under its exact
    // name and nothing left over: with columns a, b and pseudo p, selecting a, b gives *, while a
    // alone or a, b, c does not.
    if(!selectStar)
    {
      selectStar = true;

      for(ColumnInfo col : tableMetadata.getColumns())
      {
        if(ConfigUtils.parseBoolean(col.getProperty("IsPseudoColumn"), false))
        {
          continue;
        }

        if(!notfound.containsKey(col.getName()))
        {
          selectStar = false;
          break;
        }

        notfound.remove(col.getName());
      }
    }

    // A star written after named columns leaves those names unmatched, so SELECT a, * still takes
    // the alias path.
    if(selectStar && notfound.size() == 0) {
      addColumn("*");
      assignAliases(false);
    } else {
      assignAliases(true);
    }

    return this;
  }

  /**
   * Chooses a name for each registered column and fills resultNames; with isNeedAlias false only
   * result names are set, and no column beyond the star is added.
   */
  @SuppressWarnings("unchecked")
  private void assignAliases(boolean isNeedAlias) 
  {
    @SuppressWarnings("rawtypes")
    Hashtable pathsByName = new Hashtable();

    Enumeration keys = aliasEntries.keys();    

    while(keys.hasMoreElements())
    {
      String fullPath = (String)keys.nextElement();
      ColumnAlias columnAlias = (ColumnAlias)aliasEntries.get(fullPath);
      String name = null;      

      // Duplicate simple names get a qualified alias
      if(((Integer)nameCounts.get(columnAlias.getSimpleName())).intValue() > 1) 
      {
        // A shared simple name would clash, so the column is named by its quoted first segment and
        // mapped by its full path.
        name = columnAlias.getQualifiedAlias();
        resultNames.put(columnAlias.getFullPath(), fullPath);
      }
      else
      {
        name = columnAlias.getApiName();
        String result = columnAlias.getRelativePath();
        // Full names also apply whenever no aliases are needed, as in the star case.
        if(useFullNames || !isNeedAlias)
        {
          result = columnAlias.getFullPath();
        }

        resultNames.put(result, fullPath);
      }

      if(isNeedAlias)
      {
        ArrayList<String> values = new ArrayList<String>();
        values.add(fullPath);
        // Groups column names by the chosen name; put returns the earlier list, which receives the
        // new name and goes back into the table.
        ArrayList<String> found = (ArrayList<String>)pathsByName.put(name, values);
        if(found != null) 
        {
          found.add(fullPath);
          pathsByName.put(name, found);
        }
      }      
    }

    // For chosen names where one is a prefix of the other, only the shorter name stays requested
    // and the longer one's columns are resolved through resultNames; the quotes in names keep "ab"
    // from counting as an extension of "a".
    if(isNeedAlias)
    {
      // If nested attributes have the same alias, only include non-qualified path
      Enumeration aliases = pathsByName.keys();    

      while(aliases.hasMoreElements()) 
      {  
        String key1 = (String)aliases.nextElement();
        Enumeration nestedKeys = pathsByName.keys();    

        while(nestedKeys.hasMoreElements())
        {
          String key2 = (String)nestedKeys.nextElement();
          if(!ConfigUtils.equalsIgnoreCase(key1, key2)) 
          {
            String simpleName = null;
            String qualifiedName = null;
            if(key1.startsWith(key2))
            {
              simpleName = key2;
              qualifiedName = key1;
            }
            else if(key2.startsWith(key1))
            {
              simpleName = key1;
              qualifiedName = key2;
            }

            if(qualifiedName != null && pathsByName.containsKey(qualifiedName) && pathsByName.containsKey(simpleName))
            {
              for(String qualifiedPath : (ArrayList<String>)pathsByName.get(qualifiedName))
              {
                String simpleFullPath = ((ColumnAlias)aliasEntries.get(((ArrayList)pathsByName.get(simpleName)).get(0))).getFullPath();
                String qualifiedFullPath = ((ColumnAlias)aliasEntries.get(qualifiedPath)).getFullPath();

                // Inside the longer full path, the shorter full path is cut down to its last
                // segment, but only when it contains the separator.
                if(simpleFullPath.indexOf(separator) > -1)
                {
                  qualifiedFullPath = qualifiedFullPath.replace(simpleFullPath, simpleFullPath.substring(simpleFullPath.lastIndexOf(separator) + 1));
                }

                resultNames.put(qualifiedFullPath, qualifiedPath);
              }

              // Removing the longer name here means it is not added as a column below.
              pathsByName.remove(qualifiedName);
            }
          }
        }
      }
    }

    // Each name left in the grouping becomes one selected column.
    keys = pathsByName.keys();
    while(keys.hasMoreElements())
    {
      String col = (String)keys.nextElement();
      addColumn(col);
    }      
  }

  /**
   * Describes one select item through the metadata properties of its table column, or through the
   * schema path parser when it has no relative path, then counts its simple name: three columns
   * ending in id give a count of 3.
   */
  private void registerColumn(String name) throws DriverException
  {
    String relativePath = null;
    String simpleName = null;
    String fullPath = null;
    String apiName = null;

    int index = tableMetadata.findColumnIndex(name, null);

    if(index > -1)
    {
      relativePath = tableMetadata.getColumn(index).getProperty("other:relativepath");
      String[] tokens = ConfigUtils.split(relativePath, separator);
      simpleName = tokens[tokens.length - 1];
      fullPath = tableMetadata.getColumn(index).getProperty("other:fullpath");
      apiName = tableMetadata.getColumn(index).getProperty("other:apiname");
    }
    
    // Columns unknown to the table metadata are resolved as table name, separator and column name,
    // and their names are built by appendQualifiedName.
    if(ConfigUtils.isEmpty(relativePath))
    {
      TablePathParser tablePathParser = new TablePathParser(this.schemaInfo, separator);
      relativePath = tablePathParser.parse(tableName + separator + name).getKeyPath();      
      String[] tokens = ConfigUtils.split(relativePath, separator);
      simpleName = tokens[tokens.length - 1];
      StringBuilder qualifiedName = new StringBuilder();
      StringBuilder quotedName = new StringBuilder();
      appendQualifiedName(name, qualifiedName, quotedName, separator);
      fullPath = qualifiedName.toString();
      apiName = quotedName.toString();
    }

    ColumnAlias alias = new ColumnAlias(name, relativePath, simpleName, fullPath, apiName, separator);
    aliasEntries.put(name, alias);
    // put returns the previous count, so a repeat stores that count plus one.
    Object count = nameCounts.put(alias.getSimpleName(), 1);

    if(count != null) 
    {
      nameCounts.put(simpleName, ((Integer)count).intValue() + 1);
    }
  }
  
  /**
   * Builds a dotted name and a quoted form from a separated path, turning a numeric segment into
   * an index on the previous one: a.0.b with separator '.' gives a[0].b and "a"[0]."b".
   */
  public static void appendQualifiedName(String fullPath, StringBuilder qualifiedName, StringBuilder quotedName, char separator)
  {
    String[] tokens = ConfigUtils.split(fullPath, separator);

    for(int i = 0; i < tokens.length; i++)
    {
      String token = tokens[i];
      qualifiedName.append(token);
      quotedName.append("\"").append(token).append("\"");

      // Name with index
      if(i + 1 < tokens.length && ConfigUtils.isInteger(tokens[i + 1]))
      {
        qualifiedName.append("[").append(tokens[i+1]).append("]");
        quotedName.append("[").append(tokens[i+1]).append("]");;
        i = i + 1;
      }

      // The index step may have moved i forward, so the dot is added only when segments remain.
      if(i < tokens.length - 1)
      {
        qualifiedName.append(".");
        quotedName.append(".");        
      }
    }
  }

  /**
   * A star becomes a LiteralValue; every other name becomes a plain attribute operand.
   */
  private void addColumn(String name)
  {
    AttributeOperand attribute;

    if(name.equals("*"))
    {
      attribute = new LiteralValue();
    } 
    else 
    {
      attribute = new AttributeOperand(name);
    }

    selectedColumns.add(attribute);
  }

  /**
   * The names a select item is known by: as written, relative and full paths, its last segment and
   * its quoted form.
   */
  class ColumnAlias
  {
    private final String columnName;
    private final String relativePath;
    private final String simpleName;
    private final String fullPath;
    private final String apiName;    
    private final char separator;

    public String getRelativePath() { return relativePath; }
    public String getSimpleName() { return simpleName; }
    public String getApiName() { return apiName; }
    public String getFullPath() { return fullPath; }

    /**
     * Relies on apiName starting with the first segment of the column name in quotes: for
     * addr.city with apiName "addr"."city", the result is "addr".
     */
    public String getQualifiedAlias()
    {
      String splits[] = ConfigUtils.split(columnName, separator);
      String firstPart = splits[0];
      // First part together with its two surrounding quotes
      return apiName.substring(0, firstPart.length() + 2);
    }

    public ColumnAlias(String column, String relativePath, String simpleName, String fullPath, String apiName, char separator)
    {
      this.columnName = column;
      this.relativePath = relativePath;
      this.simpleName = simpleName;
      this.fullPath = fullPath;
      this.apiName = apiName;
      this.separator = separator;
    }
  }
}
