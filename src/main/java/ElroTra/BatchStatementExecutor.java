/*
 * Sends the rows collected through addRow to DynamoDB as one BatchExecuteStatement call and
 * records an outcome for each row. execute builds one INSERT, UPDATE or DELETE request per row,
 * matching the statement's type, for the statement's table. It renders each request to text,
 * places the texts in a JSON list, then signs and posts that list. The response parser passes the
 * entries under Responses to handle one at a time. Results are keyed by row position, so the n-th
 * entry is credited to the n-th row. If building or sending fails, every row is marked failed
 * instead.
 */
package ElroTra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

class BatchStatementExecutor implements BatchOperation, ResponseHandler{ 
	
	private final SessionContext connection;
	private final RequestContext context;
	private final ExecuteRequest query;
	private final TableMetadata metadata;
	/**
	 * Key column names, looked up in lower case by buildUpdate, so its keys must be stored
	 * lower-cased.
	 */
	private final Hashtable keyNames;
	private final ResultMetadata table;
	/**
	 * Maps a row index, as a decimal string such as "0", to that row's result fields.
	 */
	private final Hashtable results;
	private final List<HashMap> rows;
	private String errorMessage;
	/**
	 * Counts the responses handled so far; it converts each response's position into a row index.
	 */
	private int responseCount = 0;
	
	public BatchStatementExecutor(RequestContext context, Hashtable keyNames, ResultMetadata table) throws DriverException {
		this.context = context;
		// Both the connection and the query must be stored in the context under these keys. The
		// table's metadata is looked up once here and shared by every statement that is built.
		this.connection = (SessionContext) context.get("connection");
		this.query = (ExecuteRequest) context.get("query");
		this.metadata = ConnectionStringParser.getTableMetadata(connection, query.getStatement().getTableName());
		this.keyNames = keyNames;
		this.table = table;
		rows = new ArrayList<HashMap>();
		results = new Hashtable();
	}
	
	@Override
	public Hashtable getResults() {
		return results;
	}

	@Override
	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}

	@Override
	public void addRow(HashMap row) {
		rows.add(row);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void execute(BatchRunner runner) throws Exception {
		try {
			executeBatch();
		} catch (Exception e) {
		    //Mark all rows as failed if the batch could not be executed
			for (int i =0; i<rows.size(); i++) {
				// Uses the same index keys as handle, so this replaces any results already
				// recorded before the failure.
				recordResult("InternalFailure", ConfigUtils.getMessage(e), i);
			}
		} 
		
	}
	
	private void executeBatch() throws DriverException {
		String[] batchStatements = buildStatements();
		JsonBuilder json = new JsonBuilder();		
		json.setPrettyPrint(false);
		for (int i =0; i<batchStatements.length; i++) {
			// Statement i of the JSON list carries row i's text, which is what lets response
			// positions map back to rows.
			json.set("$json.Statements[" + i + "].Statement", batchStatements[i], JsonTypes.STRING);
		}
		// Endpoint and request
		HttpRequest request = DynamoDbUtil.buildJsonRequest(connection);
		String endpoint = DynamoDbUtil.resolveEndpoint(connection);
		request.setUrl(endpoint);

		// Sign the request
		DynamoDbUtil.signRequest(request, connection, "post", json.toString(), "BatchExecuteStatement");
		// Send it
		ResponseParser parser = new ResponseParser(context);
		parser.setHandler(this);
		// Each entry under this path reaches handle in turn.
		parser.setRootPath("/json/Responses");
		HttpExecutor executor = new HttpExecutor(request, parser);
		executor.setBody(json.toString());
		executor.execute("POST");
	}
	

	/**
	 * Record the server's response to the next statement of the batch, an error or not.
	 * 
	 * @param response
	 *            the http response
	 * @throws DriverException
	 *             on failure
	 */
	@Override
	public void handle(ServiceResponse response) throws DriverException {
		responseCount ++;
		String errorMessage = response.getRoot().getValue("Error.Message");
		// The first response gives responseCount 1 and is recorded for row 0, the third for row 2.
		recordResult(response.getRoot().getValue("Error.Code"), errorMessage, responseCount - 1);
	}
	
	private void recordResult(String statusCode, String errorMessage, int rowIndex) {
		// Success depends only on the message being empty; the status code is stored but not
		// checked.
		boolean success = ConfigUtils.isEmpty(errorMessage);
    	Hashtable rowResult = new Hashtable();
    	rowResult.put("AffectedRows", success?"1":"0");
    	rowResult.put("Success", ConfigUtils.booleanToString(success));
    	// Concatenating with "" turns a null code or message into the text "null".
    	rowResult.put("ErrorStatusCode", statusCode+"");
    	rowResult.put("ErrorMessage", errorMessage+"");
    	results.put(rowIndex+"", rowResult);
	}
	
	private String[] buildStatements() throws DriverException {
		String[] statements = new String[rows.size()];
		
		String tableName = query.getStatement().getTableName();
		for (int i = 0; i< rows.size(); i++) {
			 String statement = null; 
			// For any statement type other than these three, the entry for the row stays null.
			if (query.getType() == StatementType.INSERT) {
				ExecuteRequest insert = buildInsert(table, rows.get(i), tableName);
				DynamoDbUtil.applySecondaryIndex(connection, metadata, insert);
				statement = DynamoDbUtil.renderStatement(insert, metadata);
			} else if (query.getType() == StatementType.UPDATE) {
				ExecuteRequest update = buildUpdate(table, rows.get(i), tableName);
				DynamoDbUtil.applySecondaryIndex(connection, metadata, update);
				// Only the UPDATE text is passed through ConfigUtils.normalize.
				statement = ConfigUtils.normalize(DynamoDbUtil.renderStatement(update, metadata)); 
			} else if (query.getType() == StatementType.DELETE) {
				ExecuteRequest delete = buildDelete(table, rows.get(i), tableName);
				DynamoDbUtil.applySecondaryIndex(connection, metadata, delete);
				statement = DynamoDbUtil.renderStatement(delete, metadata);
			}
			statements[i] = statement;
		}
		
		return statements;
		
	}


	private ExecuteRequest buildInsert(ResultMetadata table, HashMap row, String tableName) throws DriverException  {
		
		ObjectList  operands = new ObjectList();
		for (ColumnInfo column : table.columns) {
			String columnName = column.getName();
			int type = column.getType();
			// Every column of the result metadata is written; a column missing from the row gets a
			// null value.
			Object value = row.get(columnName);
			TypedValue operand = new TypedValue(type, value, connection.getValueSettings());
			operands.add(new AttributeOperand(columnName, new LiteralOperand(operand)));
		}
		
		// Parses a fixed template so the request has the INSERT shape, then replaces its table and
		// values with the real ones.
		ExecuteRequest insert = ExecuteRequest.parse("INSERT INTO t (c) values ('v')");
		insert.getInsert().setTable(FromItem.fromTable(tableName).getTable());
		insert.getInsert().setTableName(tableName);
		insert.getInsert().setValues(operands);
		
		return insert;
	}
	
	private ExecuteRequest buildUpdate(ResultMetadata table, HashMap row, String tableName) throws DriverException  {
		ConditionExpression where = null;
		ObjectList  operands = new ObjectList();
		for (ColumnInfo column : table.columns) {
			String columnName = column.getName();
			Object value = row.get(column.getName());
			TypedValue operand = new TypedValue(column.getType(), value, connection.getValueSettings());
			// Key columns become equality conditions joined by AND; all other columns become
			// assignments. For example, with columns id and name and keyNames holding "id", the
			// result is SET name = v2 with the condition id = v1.
			if (keyNames.containsKey(columnName.toLowerCase())) {
				AttributeOperand attOperand = new AttributeOperand(columnName);
				ComparisonCondition condition = new ComparisonCondition(attOperand, ComparisonOperator.EQUAL, new LiteralOperand(operand));
				if (where == null) {
					where = condition;
				} else {
					where = new BinaryCondition(where, LogicalOperator.And, condition);
				}
			} else {
				operands.add(new AttributeOperand(columnName, new LiteralOperand(operand)));
			}
		}
		
		// The statement's conditions on other columns stay conditions
		if (query.getStatement().getCondition() != null) {
			where = where == null ? query.getStatement().getCondition() : new BinaryCondition(where, LogicalOperator.And, query.getStatement().getCondition());
		}
		// The template supplies the UPDATE shape; its table, assignments and condition are all
		// replaced below.
		ExecuteRequest update = ExecuteRequest.parse("UPDATE t set a = ''");
		update.getUpdate().setTable(FromItem.fromTable(tableName).getTable());
		update.getUpdate().setTableName(tableName);
		update.getUpdate().setValues(operands);
		update.getUpdate().setCondition(where);
		
		return update;
	}
	
	private ExecuteRequest buildDelete(ResultMetadata table, HashMap row, String tableName) throws DriverException  {
		ConditionExpression where = null;
		// Unlike buildUpdate, every column, key or not, is added to the condition with AND.
		for (ColumnInfo column : table.columns) {
			String columnName = column.getName();
			Object value = row.get(column.getName());
			TypedValue operand = new TypedValue(column.getType(), value, connection.getValueSettings());
			AttributeOperand attOperand = new AttributeOperand(columnName);
			LiteralOperand right = new LiteralOperand(operand);
			ComparisonCondition condition = new ComparisonCondition(attOperand, ComparisonOperator.EQUAL, right);
			if (where == null) {
				where = condition;
			} else {
				where = new BinaryCondition(where, LogicalOperator.And, condition);
			}
		}
		
		// As in buildUpdate, the statement's own condition is joined last with AND, or it is used
		// alone when the table has no columns.
		if (query.getStatement().getCondition() != null) {
			where = where == null ? query.getStatement().getCondition() : new BinaryCondition(where, LogicalOperator.And, query.getStatement().getCondition());
		}
		ExecuteRequest delete = ExecuteRequest.parse("DELETE FROM t");
		delete.getStatement().setTable(FromItem.fromTable(tableName).getTable());
		delete.getStatement().setTableName(tableName);
		delete.getStatement().setCondition(where);
		
		return delete;
	}

}
