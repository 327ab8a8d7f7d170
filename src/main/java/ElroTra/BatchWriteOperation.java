/*
 * Collects rows through addRow and, on execute, writes them to one table in a single
 * BatchWriteItem request, keeping a result for each row keyed by the row's index as a string.
 * Deletes send only key columns. Inserts and updates first look the item up by key, then either
 * record an error for that row or send the full row; updates start from the stored item's JSON.
 * Each queued request's JSON text maps back to its row index in pendingIndexes. The response
 * handler marks unprocessed items as failed and removes them, and every index still pending
 * afterwards is recorded as a success.
 */
package ElroTra;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

class BatchWriteOperation implements BatchOperation, ResponseHandler {

	private final RequestContext context;
	private final ResultMetadata table;
	private final SessionContext session;
	private final String tableName;
	private final StatementType operation;

	/**
	 * Rows in arrival order; a row's position in this list is the index used as its key in
	 * results.
	 */
	private final List<HashMap> items = new ArrayList();
	/**
	 * Maps the compact JSON of each queued put or delete to the row index it came from; its size
	 * also gives the next RequestItems slot number.
	 */
	private final Hashtable pendingIndexes = new Hashtable();
	/**
	 * Row index as a string, mapped to a hashtable holding AffectedRows, Success, ErrorStatusCode
	 * and ErrorMessage.
	 */
	private final Hashtable results = new Hashtable();
	private String lastError = null;

	public BatchWriteOperation(final RequestContext context, final ResultMetadata table) throws DriverException {
		final ExecuteRequest request = (ExecuteRequest) context.get("query");
		this.context = context;
		this.session = (SessionContext) context.get("connection");
		// The request JSON uses the table's API name from the metadata property
		// other:tableApiName, not the SQL table name.
		this.tableName = ConnectionStringParser.getTableMetadata(this.session, request.getTable().getName()).getProperty("other:tableApiName");
		this.operation = request.getType();
		this.table = table;
	}

	@Override
	public String getErrorMessage() {
		return this.lastError;
	}

	@Override
	public void execute(BatchRunner runner) throws Exception {
		try {
			this.executeBatch();
		} catch (final Exception exception) {
			// Overwrites any results already recorded, so a failing batch reports the same
			// InternalFailure for every row, then drops the pending entries.
			for (int i = 0; i < this.items.size(); i++) {
				this.recordResult("InternalFailure", ConfigUtils.getMessage(exception), i);
			}
			this.pendingIndexes.clear();
		}
	}

	private void executeBatch() throws DriverException {
		final String path = "/json/RequestItems/" + this.tableName;
		final JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.setPrettyPrint(false);
		final JsonBuilder putRequest = new JsonBuilder();
		putRequest.setPrettyPrint(false);
		for (int i = 0; i < this.items.size(); i++) {
			// The same builder is reused for every row, so it is cleared first; its text has
			// already been copied into jsonBuilder for the previous row.
			putRequest.clear();

			if (this.operation == StatementType.DELETE) {
				for (final ColumnInfo column : this.table.columns) {
					if (column.isKey()) {
						this.addAttribute(putRequest, column, column.getName(), (String) this.items.get(i).get(column.getName()));
					}
				}
				// The slot number is the count of requests queued so far, so rejected rows leave
				// no gaps: if rows 0 and 2 are queued and row 1 is rejected, they land in slots 0
				// and 1.
				jsonBuilder.put(path + "[" + this.pendingIndexes.size() + "]/DeleteRequest/Key", putRequest.toString());
				this.pendingIndexes.put(putRequest.toString(), i);
				continue;
			}

			// check for existing id
			final GetItemOperation getItemOperation = new GetItemOperation();
			// Only the key columns are used for the lookup that decides whether the row already
			// exists.
			final Hashtable keyHash = new Hashtable();
			for (final ColumnInfo column : this.table.columns) {
				if (column.isKey()) {
					keyHash.put(column.getName(), this.items.get(i).get(column.getName()));
				}
			}
			getItemOperation.load(this.context, keyHash);

			// An insert fails on an existing key; any other write type fails on a missing key.
			if (this.operation == StatementType.INSERT) {
				if (getItemOperation.exists()) {
					this.recordResult("DuplicateItemException", "Duplicate primary key exists in table", i);
					continue;
				}
			} else {
				if (!getItemOperation.exists()) {
					this.recordResult("ItemDoesNotExist", "[ItemDoesNotExist] The conditional request failed.", i);
					continue;
				}
				// Updates start from the stored item's JSON, and the row's column values are then
				// added on top of it.
				putRequest.put("$json", getItemOperation.getItemJson());
			}

			for (final ColumnInfo column : this.table.columns) {
				final String curColumn = column.getName();
				this.addAttribute(putRequest, column, curColumn, (String) this.items.get(i).get(curColumn));
			}
			jsonBuilder.put(path + "[" + this.pendingIndexes.size() + "]/PutRequest/Item", putRequest.toString());
			this.pendingIndexes.put(putRequest.toString(), i);
		}

		// An empty builder means every row was rejected, so no request is sent.
		if (jsonBuilder.toString().length() > 0) {
			// request item collection metrics
			jsonBuilder.put("$json.ReturnItemCollectionMetrics", "SIZE", JsonTypes.STRING);
			this.sendBatch(jsonBuilder.toString());
		}
		// Whatever is still pending was not reported back as unprocessed, so it is recorded as a
		// success with a null message.
		for (final Enumeration e = this.pendingIndexes.keys(); e.hasMoreElements();) {
			this.recordResult(null, null, (int) this.pendingIndexes.get(e.nextElement()));
		}
	}

	private void sendBatch(final String batchBody) throws DriverException {
		final HttpRequest httpRequest = DynamoDbUtil.buildJsonRequest(this.session);
		httpRequest.setUrl(DynamoDbUtil.resolveEndpoint(this.session));
		DynamoDbUtil.signRequest(httpRequest, this.session, "post", batchBody, "BatchWriteItem");

		final ResponseParser parser = new ResponseParser(this.context);
		parser.setHandler(this);
		// Only the UnprocessedItems section for this table is parsed; each unprocessed put item or
		// delete key is aggregated under the tag itemAggregate and passed to handle.
		parser.setRootPath("/json/UnprocessedItems/" + this.tableName);

		final Hashtable pathToTagMap = new Hashtable();
		pathToTagMap.put("/json/UnprocessedItems/" + this.tableName + "/PutRequest/Item", "itemAggregate");
		pathToTagMap.put("/json/UnprocessedItems/" + this.tableName + "/DeleteRequest/Key", "itemAggregate");
		parser.setTagMap(pathToTagMap);
		parser.setHandler(this);

		final HttpExecutor executor = new HttpExecutor(httpRequest, parser);
		executor.setBody(batchBody);
		executor.execute("POST");
	}

	@Override
	public void handle(final ServiceResponse response) throws DriverException {
		// The aggregated text is used as a key into pendingIndexes, so it must match the JSON that
		// was queued for that row.
		final String hashValue = response.getRoot().getValue("itemAggregate");
		this.recordResult("InternalServerError", "Internal Server Error. Probably quota exceed issue.",
				(int) this.pendingIndexes.get(hashValue));
		this.pendingIndexes.remove(hashValue);
	}

	@Override
	public Hashtable getResults() {
		return this.results;
	}

	@Override
	public void setErrorMessage(final String errorMessage) {
		this.lastError = errorMessage;
	}

	@Override
	public void addRow(final HashMap item) {
		this.items.add(item);
	}

	@Override
	public int getRowCount() {
		return this.items.size();
	}

	private void addAttribute(final JsonBuilder jsonBuilder, final ColumnInfo column, final String curColumn, String colValue) throws DriverException {
		String curAwstype = null;
		if (column != null) {
			curAwstype = column.getProperty("other:dynamodatatype");
		}
		// A null value is written with the attribute type NULL and the value true, whatever the
		// column's type.
		if (colValue == null) {
			curAwstype = "NULL";
			colValue = "true";
		} else if (ConfigUtils.isEmpty(curAwstype) && column != null) {
			// the type of the literal written
			curAwstype = column.getType() == Types.DOUBLE ? "N" : column.getType() == Types.BOOLEAN ? "BOOL" : null;
		}
		if (ConfigUtils.isEmpty(curAwstype)) {
			curAwstype = "S";
		} else if (curAwstype.equals("BOOL")) {
			// BOOL values are lower-cased, so TRUE becomes true.
			colValue = colValue.toLowerCase();
		}
		jsonBuilder.putAttribute("$json." + DynamoDbUtil.flattenPath(curColumn, DynamoDbUtil.getSeparatorChar(this.session), curAwstype), colValue, JsonTypes.ATTRIBUTE);
	}

	private void recordResult(final String errorStatusCode, final String errorMessage, final int index) {
		// Success depends only on the message being empty; a null code or message is stored as the
		// text null by the string concatenation.
		final boolean success = ConfigUtils.isEmpty(errorMessage);
		final Hashtable resultHash = new Hashtable();
		resultHash.put("AffectedRows", success ? "1" : "0");
		resultHash.put("Success", ConfigUtils.booleanToString(success));
		resultHash.put("ErrorStatusCode", errorStatusCode + "");
		resultHash.put("ErrorMessage", errorMessage + "");
		this.results.put(index + "", resultHash);
	}
}
