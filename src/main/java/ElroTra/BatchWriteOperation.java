package ElroTra;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

class BatchWriteOperation implements BatchOperation, ResponseHandler {

	private final OperationContext context;
	private final TableDefinition table;
	private final SessionContext session;
	private final String tableName;
	private final StatementType operation;

	private final List<HashMap> items = new ArrayList();
	private final Hashtable pendingIndexes = new Hashtable();
	private final Hashtable results = new Hashtable();
	private String lastError = null;

	public BatchWriteOperation(final OperationContext context, final TableDefinition table) throws OperationException {
		final ExecuteRequest request = (ExecuteRequest) context.getAttribute("query");
		this.context = context;
		this.session = (SessionContext) context.getAttribute("connection");
		this.tableName = request.getTable().getName();
		this.operation = request.getStatementType();
		this.table = table;
	}

	@Override
	public String getLastError() {
		return this.lastError;
	}

	@Override
	public void execute(OperationCallback operationCallback) throws Exception {
		try {
			this.executeBatch();
		} catch (final Exception exception) {
			for (int i = 0; i < this.items.size(); i++) {
				this.recordResult("InternalFailure", ConfigUtils.getMessage(exception), i);
			}
			this.pendingIndexes.clear();
		}
	}

	private void executeBatch() throws OperationException {
		final String path = "/json/RequestItems/" + this.tableName;
		final JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.setFormatted(false);
		final JsonBuilder putRequest = new JsonBuilder();
		putRequest.setFormatted(false);
		putRequest.setFragment(true);
		for (int bI = 0; bI < this.items.size(); bI++) {
			putRequest.clear();

			// check for existing id
			final GetItemOperation getItemOperation = new GetItemOperation();
			final Hashtable keyHash = new Hashtable();
			for (final ColumnDefinition column : this.table.columns) {
				if (column.isKey()) {
					keyHash.put(column.getName(), this.items.get(bI).get(column.getName()));
				}
			}
			getItemOperation.load(this.context, keyHash);

			if (this.operation == StatementType.INSERT) {
				if (getItemOperation.exists()) {
					this.recordResult("DuplicateItemException", "Duplicate primary key exists in table", bI);
					continue;
				}
			} else {
				if (!getItemOperation.exists()) {
					this.recordResult("ItemDoesNotExist", "[ItemDoesNotExist] The conditional request failed.", bI);
					continue;
				}
				putRequest.put("$json", getItemOperation.getItemJson());
			}

			for (final ColumnDefinition column : this.table.columns) {
				final String curColumn = column.getName();
				this.addAttribute(putRequest, column, curColumn, (String) this.items.get(bI).get(curColumn));
			}
			jsonBuilder.put(path + "[" + bI + "]/PutRequest/Item", putRequest.toString());
			this.pendingIndexes.put(jsonBuilder.toString(), bI);
		}

		if (jsonBuilder.toString().length() > 0) {
			// request item collection metrics
			jsonBuilder.putValue("$json.ReturnItemCollectionMetrics", "SIZE", JsonTypes.STRING);
			this.sendBatch(jsonBuilder.toString());
		}
		for (final Enumeration e = this.pendingIndexes.keys(); e.hasMoreElements();) {
			this.recordResult(null, null, (int) this.pendingIndexes.get(e.nextElement()));
		}
	}

	private void sendBatch(final String batchBody) throws OperationException {
		final HttpRequest httpRequest = DynamoDbUtil.buildJsonRequest(this.session);
		httpRequest.setUrl(DynamoDbUtil.resolveEndpoint(this.session));
		DynamoDbUtil.signRequest(httpRequest, this.session, "post", batchBody.toString(), "BatchWriteItem");

		final ResponseParser responseHandler = new ResponseParser(this.context);
		responseHandler.setHandler(this);
		responseHandler.setRootPath("/json/UnprocessedItems/" + this.tableName);

		final Hashtable pathToTagMap = new Hashtable();
		pathToTagMap.put("/json/UnprocessedItems/" + this.tableName + "/PutRequest/Item", "itemAggregate");
		responseHandler.setTagMap(pathToTagMap);
		responseHandler.setHandler(this);

		final HttpExecutor executor = new HttpExecutor(httpRequest, responseHandler);
		executor.setBody(batchBody);
		executor.execute("POST");
	}

	@Override
	public void handle(final ServiceResponse context) throws OperationException {
		final String hashValue = context.getRoot().getValue("itemAggregate");
		this.recordResult("InternalServerError", "Internal Server Error. Probably quota exceed issue.",
				(int) this.pendingIndexes.get(hashValue));
		this.pendingIndexes.remove(hashValue);
	}

	@Override
	public Hashtable getResults() {
		return this.results;
	}

	@Override
	public void setLastError(final String errorMessage) {
		this.lastError = errorMessage;
	}

	@Override
	public void addItem(final HashMap item) {
		this.items.add(item);
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	private void addAttribute(final JsonBuilder jsonBuilder, final ColumnDefinition column, final String curColumn, String colValue) throws OperationException {
		String curAwstype = null;
		if (column != null) {
			curAwstype = column.getProperty("other:dynamodatatype");
		}
		if (colValue == null) {
			curAwstype = "NULL";
			colValue = "true";
		} else if (ConfigUtils.isEmpty(curAwstype)) {
			try {
				ConfigUtils.decodeBase64(colValue);
				curAwstype = "B";
			} catch (final Exception e) {
			}
		}
		if (ConfigUtils.isEmpty(curAwstype)) {
			curAwstype = "S";
		}
		jsonBuilder.putAttribute("$json." + DynamoDbUtil.flattenPath(curColumn, DynamoDbUtil.getSeparatorChar(this.session), curAwstype), colValue, JsonTypes.ATTRIBUTE);
	}

	private void recordResult(final String errorStatusCode, final String errorMessage, final int index) {
		final boolean success = ConfigUtils.isEmpty(errorMessage);
		final Hashtable resultHash = new Hashtable();
		resultHash.put("AffectedRows", success ? "1" : "0");
		resultHash.put("Success", ConfigUtils.booleanToString(success));
		resultHash.put("ErrorStatusCode", errorStatusCode + "");
		resultHash.put("ErrorMessage", errorMessage + "");
		this.results.put(index + "", resultHash);
	}
}
