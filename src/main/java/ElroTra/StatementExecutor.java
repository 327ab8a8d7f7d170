/*
 * Runs a SELECT against a table by one of three routes. A lone COUNT with a literal argument, no
 * WHERE and no GROUP BY is answered from the table description's item count. When the chosen query
 * mode is 3 and the table path has no key path, PageLoader reads the data. Otherwise the request
 * is rendered as a statement and posted to the ExecuteStatement operation, and the JSON reply
 * streams into the result writer. Paging keeps a token of the form nextToken|statement, so later
 * pages reuse the statement text. tablePath and documentPath are instance state that execute sets
 * and executeStatement reads.
 */
package ElroTra;

import java.util.Hashtable;

public class StatementExecutor implements StatementHandler
{
	private TablePathParser tablePath;
	private String documentPath = null;

	@Override
	public void execute(SessionContext session,
			ExecuteRequest request,
			RequestContext context) throws DriverException
	{
		// Parsed first because every route below reads tablePath.
		this.tablePath = new TablePathParser(session).parse(request.getTable().getPath());
		// Only the first select item is checked for the COUNT shortcut and the document alias.
		if (request.getSelect().getItems().get(0) instanceof FunctionCall)
		{
			String alias = request.getSelect().getItems().get(0).getAlias();
			String expression = request.getSelect().getItems().get(0).getExpression();
			// DescribeTable's item count answers a lone COUNT(*), whatever its label, over the whole table
			if (ConfigUtils.equalsIgnoreCase(request.getSelect().getItems().get(0).getName(), "count") && request.getSelect().getItems().size() == 1
					&& ((FunctionCall) request.getSelect().getItems().get(0)).getArguments().get(0) instanceof LiteralValue && request.getQuery().getCondition() == null && request.getSelect().getGroupBy().size() == 0)
			{
				TableDescriptionParser tdParser = new TableDescriptionParser();
				tdParser.describeTable(context, this.tablePath.getTableApiName());
				// The value is stored under the alias if there is one and under the expression
				// text otherwise; for example, SELECT COUNT(*) AS n yields column n.
				context.getResults().setValue(request.getSelect().getItems().get(0).hasAlias() ? alias : expression, tdParser.getItemCount() + "");
				context.getResults().commitRow();
				return;
			}
			else if (ConfigUtils.equalsIgnoreCase(alias, "document"))
			{
				// documentPath is only assigned here, so on this instance it keeps its value
				// across later execute calls.
				documentPath = ConfigUtils.removePrefix(expression, alias);
			}
		}
		TableMetadata metadata = ConnectionStringParser.getTableMetadata(session, request.getSelect().getTableName());
		DynamicSchemaBuilder builder = null;
		// Mode 3 with no key path selects the PageLoader route, and full column names are used
		// only in that mode.
		boolean dynamicMode = DynamoDbUtil.chooseQueryMode(session, request.getQuery().getCondition(), metadata) == 3 && this.tablePath.getKeyPath() == null;
		SelectColumnMapper columnMapper = new SelectColumnMapper(session, request);
		columnMapper.setPath(this.tablePath.getFilterPath());
		columnMapper.setUseFullNames(dynamicMode);
		columnMapper.resolve();
		if (dynamicMode)
		{
			PageLoader loader = new PageLoader(context, metadata, columnMapper.getResultNames(), this.tablePath);
			loader.setPath(documentPath);
			loader.load();
		}
		else
		{
			String statement = "";
			// Without a stored token this is the first page. The secondary index and the sorted
			// column list are applied to a clone of the request.
			if (!context.hasToken())
			{
				ExecuteRequest newRequest = (ExecuteRequest) request.clone();
				DynamoDbUtil.applySecondaryIndex(session, metadata, newRequest);
				newRequest.getSelect().setColumns(columnMapper.sortedColumns(false));
				statement = DynamoDbUtil.renderStatement(newRequest, metadata);
				// The schema builder is created only on the first page, for flexible-schema
				// sessions with no document path; later pages pass null.
				if (DynamoDbUtil.isFlexibleSchema(session) && ConfigUtils.isEmpty(documentPath))
				{
					builder = new DynamicSchemaBuilder(context.getWriter(), this.tablePath.getTableName(), !ConfigUtils.isEmpty(this.tablePath.getFilterPath()));
					builder.addColumns(metadata);
					builder.registerColumnNames(request.getQuery());
				}
			}
			else
			{
				// The stored token holds the statement after the separator
				statement = context.getToken().substring(context.getToken().indexOf("|") + 1);
			}
			executeStatement(context, statement, columnMapper.getResultNames(), builder);
		}
	}

	private void executeStatement(RequestContext context, String statement,
			Hashtable resultNames,
			DynamicSchemaBuilder schemaBuilder) throws DriverException
	{
		// The body holds the statement, an optional Limit, the page token before the bar and,
		// unless skipconsumedcapacity is true, a request for total consumed capacity.
		JsonBuilder jsonBody = new JsonBuilder();
		jsonBody.put("/json/Statement", statement, JsonTypes.STRING);
		int limit = DynamoDbUtil.getPageSize(context.getSettings());
		// A page size of zero or less leaves Limit out.
		if (limit > 0)
		{
			jsonBody.putNumber("/json/Limit", ConfigUtils.formatInt(limit));
		}
		if (context.hasToken())
		{
			jsonBody.put("/json/NextToken",
					context.getToken().substring(0, context.getToken().indexOf("|")),
					JsonTypes.STRING);
		}
		if (!ConfigUtils.parseBoolean(context.getSettings().getProperty("skipconsumedcapacity"), false))
		{
			jsonBody.put("/json/ReturnConsumedCapacity", "TOTAL", JsonTypes.STRING);
		}

		HttpRequest httpRequest = DynamoDbUtil.buildJsonRequest(context.getSettings());
		httpRequest.setUrl(DynamoDbUtil.resolveEndpoint(context.getSettings()));
		// Signing uses the same body string that is sent below, so the two must stay identical.
		DynamoDbUtil.signRequest(httpRequest, context.getSettings(), "post", jsonBody.toString(), "ExecuteStatement");

		JsonStreamHandler handler = new JsonStreamHandler(context.getWriter());
		handler.startParsing();
		handler.setFlatten(DynamoDbUtil.isFlattenObjects(context.getSettings()));
		handler.setSeparator(DynamoDbUtil.getSeparatorChar(context.getSettings()));
		handler.setColumnMappings(resultNames);
		handler.setRootPath(this.tablePath.getKeyPath());
		handler.setArrayLimit(DynamoDbUtil.getFlattenArrayLimit(context.getSettings()));
		handler.setPathListener(schemaBuilder);
		handler.setPairConsumer(schemaBuilder);
		handler.setPathOverride(documentPath);
		// Maps response paths to keys of the handler's result map, from which the token and
		// capacity values are read after the call.
		Hashtable map = new Hashtable();
		map.put("json.NextToken", "NextToken");
		map.put("json.ConsumedCapacity.TableName", "TableName");
		map.put("json.ConsumedCapacity.CapacityUnits", "CapacityUnits");
		handler.setPathMap(map);

		HttpExecutor executor = new HttpExecutor(httpRequest, handler);
		executor.setBody(jsonBody.toString());
		executor.execute("POST");
		// Log consumed capacity if asked
		String tableName = (String) handler.getResultMap().get("TableName");
		String capacityUnits = (String) handler.getResultMap().get("CapacityUnits");
		// The capacity entries are removed from the result map right after they are read.
		handler.getResultMap().remove("TableName");
		handler.getResultMap().remove("CapacityUnits");
		if (schemaBuilder != null)
		{
			// The schema is built only after the whole response has streamed through the handler.
			schemaBuilder.buildSchema();
		}
		// Capture next token and store if there is any
		String nextToken = (String) handler.getResultMap().get("NextToken");
		// No token means this was the last page, and nothing is stored.
		if (!ConfigUtils.isEmpty(nextToken))
		{
			// Keep the statement next to the token for the following page
			context.getTokenStore().setNextToken(nextToken + "|" + statement);
		}
		// Logged at level 2 only when both values arrived and a logger is set.
		if (!ConfigUtils.isEmpty(tableName)
				&& !ConfigUtils.isEmpty(capacityUnits)
				&& context.getSettings().getLogger() != null)
		{
			context.getSettings().getLogger().log(2, LogMessageIds.CONSUMED_CAPACITY,
					"Consumed capacity for this operation on table [" + tableName + "] is " + capacityUnits);
		}
	}
}
