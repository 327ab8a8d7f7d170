package ElroTra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class TableListExtractor implements StatementHandler, ResponseHandler
{
   //Fields

   private final Hashtable apiNameByTable = new Hashtable();
   private final ArrayList<String> tableNames = new ArrayList<String>();
   private final HashSet<String> simpleNames = new HashSet<String>();
   private String lastTableName = "";
   private boolean allFetched = false;
   private boolean useSimpleNames = false;

   //StatementHandler Implementation

   /*
    * Skip unless the results apply.  Fetch the table names page by page,
    * then add one row per table to the results.
    */
   @Override
   public void execute(SessionContext session, ExecuteRequest request, RequestContext ctx)
           throws ServiceException
   {
      if (!ConnectionStringParser.isApplicable(ctx.getResults()))
         return;

      useSimpleNames = session.getBoolean("UseSimpleNames", false);

      //determine all tables
      boolean more = true;
      // Paging stops when no table is known, when the distinct count is not a multiple of the page
      // limit of 100, or when a page returned no names. With 250 tables the pages add 100, 100 and
      // 50, so the loop ends after the third request. With exactly 200, a third, empty request
      // sets allFetched.
      while (more) {

         //fetch all results of type tables, starting with the lastTableName
         fetchTablesPage(lastTableName, ctx);

         //are there more result to be had?
         if (apiNameByTable.size() <= 0 || apiNameByTable.size() % 100 != 0 || allFetched) {
            more = false;
         }
      }

      //fill in the fake table columns
      Hashtable<String, String> uNames = DynamoDbUtil.uniqueNames(tableNames, useSimpleNames);
      for (String tableName : tableNames) {
         //populate the table row
         ctx.getResults().setValue("TableName", uNames.get(tableName));
         // TableName shows the unique display name, while other:tableApiName keeps the raw name.
         ctx.getResults().setValue("other:tableApiName", (String)apiNameByTable.get(tableName));
         ctx.getResults().setValue("SchemaName", session.getSchema());
         ctx.getResults().setValue("CatalogName", session.getCatalog());
         ctx.getResults().setValue("TableType", "TABLE");
         ctx.getResults().setValue("IsInsertable", "true");
         ctx.getResults().setValue("IsUpdateable", "true");
         ctx.getResults().setValue("IsDeletable", "true");
         ctx.getResults().commitRow();
      }
   }


   /**
    * Paging is starting the next list tables request starting at the last tablename retrieved.
    */
   private void fetchTablesPage(String nextTable, RequestContext ctx) throws ServiceException {
      // The first request omits ExclusiveStartTableName because lastTableName starts empty.
      JsonBuilder json = new JsonBuilder();

      // The ExclusiveStartTableName is the last table name already fetched.
      if (!ConfigUtils.isEmpty(nextTable))
         json.put("/json/ExclusiveStartTableName", nextTable, JsonTypes.STRING);

      // The number of tables to fetch per page.
      json.put("/json/Limit", "100");

      // The limit of 100 must match the multiple-of-100 test in execute, or paging stops early.
      HttpRequest request = DynamoDbUtil.buildJsonRequest(ctx.getSettings());
      request.setUrl(DynamoDbUtil.resolveEndpoint(ctx.getSettings()));
      // signRequest receives the same serialized body that is sent below, so the json must not
      // change in between.
      DynamoDbUtil.signRequest ( request, ctx.getSettings(), "post", json.toString(), "ListTables");

      ResponseParser parser = new ResponseParser(ctx);
      parser.setRootPath("/json");
      // Parsed responses come back to handle on this instance.
      parser.setHandler(this);

      HttpExecutor executor = new HttpExecutor(request, parser);
      executor.setBody(json.toString());
      executor.execute("POST");
   }


   /*
    * Parse the results of the list tables call.  Each TableNames entry is the name of a table.
    * New table names are stored in apiNameByTable.  If there are no table names, set
    * the done flag to true, which ends the paging loop in execute.
    */
   @Override
   public void handle(ServiceResponse response)
           throws ServiceException
   {
      if (response.getRoot().getCount("TableNames") == 0) {
         allFetched = true;
      } else {
         // Names are read until the first empty entry. A raw name already stored is skipped. With
         // simple names the key is made unique among simpleNames, while the value keeps the raw
         // name.
         for (int i = 0; !ConfigUtils.isEmpty(response.getRoot().getArrayValue("TableNames", i)); i++) {
            String tableNameAsInDynamoDb = response.getRoot().getArrayValue("TableNames", i);
            String tableName = tableNameAsInDynamoDb;
            if (!apiNameByTable.containsValue(tableNameAsInDynamoDb)) {
               if (useSimpleNames) tableName = DynamoDbUtil.makeUniqueName(ConfigUtils.toSimpleName(tableName), simpleNames, false);
               apiNameByTable.put(tableName, tableNameAsInDynamoDb);
               tableNames.add(tableName);
            }
            // The raw name, never the simple one, is the resume point for the next page.
            lastTableName = tableNameAsInDynamoDb;
         }
      }
   }
}
