/*
 * Runs a DynamoDB Scan for one segment of a table and feeds the returned items into a ResultSink
 * through a JsonStreamHandler. execute keeps the sink, applies any attribute-name mapping, then
 * calls fetchPage, which hands this object to a TaskRunner; run sends a single Scan request. Each
 * request builds and signs the JSON body, parses the response into rows, and rebuilds
 * exclusiveStartKey from LastEvaluatedKey. Paging in execute therefore continues until a response
 * yields no key, unless singlePage stops it after the first page.
 */
package ElroTra;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class ScanPaginator implements ResultProducer, WorkerTask {
	private final SessionContext session;
	private final Hashtable fieldNames;
	private final TablePathParser tableInfo;
	private final Hashtable<String, Vector<String>> lastKeyAttributes;
	/**
	 * Sent as Segment and TotalSegments; the total defaults to the session's maximum thread count.
	 */
	private int segment = 0;
	private int totalSegments;
	private ResultSink response;
	/**
	 * JSON text of the key to resume from. Null or empty sends no ExclusiveStartKey; after each
	 * response it holds the rebuilt LastEvaluatedKey, or null when none came back.
	 */
	private String exclusiveStartKey = null;
	private boolean singlePage = false;
	/**
	 * Sent as Limit only when greater than zero; it defaults to the session's page size.
	 */
	private int limit = -1;
	private HashMap attributeNames = null;
	private PairConsumer rowConsumer = null;
	private PathListener pathListener = null;
	private String documentPath = null;

	public void setRowConsumer(PairConsumer rowConsumer) {
		this.rowConsumer = rowConsumer;
	}

	public void setPathListener(PathListener pathListener) {
		this.pathListener = pathListener;
	}

	public void setAttributeNames(HashMap attributeNames) {
		this.attributeNames = attributeNames;
	}

	public void setSegment(int segment) {
		this.segment = segment;
	}

	public void setTotalSegments(int totalSegments) {
		this.totalSegments = totalSegments;
	}

	public void setSinglePage(boolean singlePage) {
		this.singlePage = singlePage;
	}

	public String getExclusiveStartKey() {
		return exclusiveStartKey;
	}

	public void setExclusiveStartKey(String exclusiveStartKey) {
		this.exclusiveStartKey = exclusiveStartKey;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setDocumentPath(String documentPath) {
		this.documentPath = documentPath;
	}

	/**
	 * lastKeyAttributes maps each key column to a vector whose first element is the nested name
	 * under that column in LastEvaluatedKey.
	 */
	public ScanPaginator(SessionContext session, Hashtable<String, Vector<String>> lastKeyAttributes, Hashtable fieldNames, TablePathParser tableInfo) throws DriverException {
		this.session = session;
		this.lastKeyAttributes = lastKeyAttributes;
		this.fieldNames = fieldNames;
		this.tableInfo = tableInfo;
		this.totalSegments = DynamoDbUtil.getMaxThreads(session);
		this.limit = DynamoDbUtil.getPageSize(session);
	}

	@Override
	public void execute(ResultSink response) throws DriverException {
		this.response = response;
		if (attributeNames != null) {
			this.response.getSettings().setUseAttributeNames(true);
			this.response.getSettings().setAttributeNames(attributeNames);
		}

		/*
		 * Load the first page of the scan. Unless this flag is set, keep loading
		 * pages while a start key for the next page remains
		 */
		fetchPage();

		if (!singlePage) {
			// sendScanRequest resets the key on every response, so a page without LastEvaluatedKey
			// ends this loop.
			while (!ConfigUtils.isEmpty(exclusiveStartKey))
				fetchPage(); // fetch the other pages
		}
	}

	private void fetchPage() throws DriverException {
		TaskRunner loader = new TaskRunner(session, this);
		loader.run(true);
	}

	private void sendScanRequest() throws DriverException {
		JsonBuilder body = new JsonBuilder();
		body.add("/json/TableName", tableInfo.getTableApiName(), JsonTypes.STRING);
		body.add("/json/Segment", segment + "");
		body.add("/json/TotalSegments", totalSegments + "");
		if (!ConfigUtils.isEmpty(exclusiveStartKey))
			body.add("/json/ExclusiveStartKey", exclusiveStartKey);

		if (limit > 0)
			body.add("/json/Limit", "" + limit);
		// ConsistentRead is written as lowercase true or false.
		body.add("/json/ConsistentRead", ConfigUtils.booleanToString(DynamoDbUtil.useConsistentReads(session)).toLowerCase());
		// Consumed capacity is requested unless the session property skipconsumedcapacity is true;
		// those figures are only logged at the end.
		if (!ConfigUtils.parseBoolean(session.getProperty("skipconsumedcapacity"), false)) {
			body.add("/json/ReturnConsumedCapacity", "TOTAL", JsonTypes.STRING);
		}

		HttpRequest request = DynamoDbUtil.buildJsonRequest(session);
		// The connection index is shifted by the segment number; for example, segment 2 uses the
		// base index plus 2.
		request.setConnectionIndex(request.getConnectionIndex() + segment);
		request.setUrl(DynamoDbUtil.resolveEndpoint(session));
		DynamoDbUtil.signRequest(request, session, "post", body.toString(), "Scan");

		JsonStreamHandler jsonHandler = new JsonStreamHandler(response);

		/*
		 * Turn JSON response into a SQL resultSet
		 */
		jsonHandler.startParsing();
		jsonHandler.setFlatten(DynamoDbUtil.isFlattenObjects(session));
		jsonHandler.setArrayLimit(DynamoDbUtil.getFlattenArrayLimit(session));
		jsonHandler.setSeparator(DynamoDbUtil.getSeparatorChar(session));
		jsonHandler.setColumnMappings(fieldNames);
		jsonHandler.setRootPath(tableInfo.getKeyPath());
		jsonHandler.setPairConsumer(rowConsumer);
		jsonHandler.setPathListener(pathListener);
		jsonHandler.setPathOverride(documentPath);

		/*
		 * Get last key to resume on the next page
		 */
		Hashtable pathMap = new Hashtable();
		// Each key column's LastEvaluatedKey path is mapped to a $json path; for example, column
		// id with first element v maps json.LastEvaluatedKey.id.v to $json.id.v. The handler's
		// result map then holds those values under these target paths.
		Enumeration enumeration = lastKeyAttributes.keys();
		while (enumeration.hasMoreElements()) {
			String column = (String) enumeration.nextElement();
			String name = lastKeyAttributes.get(column).get(0);
			StringBuilder lastKeyPath = new StringBuilder().append("json").append(".").append("LastEvaluatedKey").append(".")
					.append(column).append(".").append(name);
			StringBuilder columnPath = new StringBuilder().append("$json").append(".").append(column).append(".")
					.append(name);
			pathMap.put(lastKeyPath.toString(), columnPath.toString());
		}
		// Capacity fields are captured under plain names so they can be removed from the result
		// map before the map becomes the next start key.
		pathMap.put("json.ConsumedCapacity.TableName", "TableName");
		pathMap.put("json.ConsumedCapacity.CapacityUnits", "CapacityUnits");
		jsonHandler.setPathMap(pathMap);

		/*
		 * Send request
		 */
		HttpExecutor executor = new HttpExecutor(request, jsonHandler);
		executor.setBody(body.toString());
		executor.execute("POST");

		String tableName = (String) jsonHandler.getResultMap().get("TableName");
		String capacity = (String) jsonHandler.getResultMap().get("CapacityUnits");
		jsonHandler.getResultMap().remove("TableName");
		jsonHandler.getResultMap().remove("CapacityUnits");
		// Every remaining entry is written as a string at its $json path, so the resulting JSON is
		// exactly the next ExclusiveStartKey. An empty build leaves the key null and ends paging.
		JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.setPrettyPrint(false);
		Enumeration resultKeys = jsonHandler.getResultMap().keys();
		while (resultKeys.hasMoreElements()) {
			String attr = (String) resultKeys.nextElement();
			jsonBuilder.add(attr, (String) jsonHandler.getResultMap().get(attr), JsonTypes.STRING);
		}
		exclusiveStartKey = null;
		if (jsonBuilder.toString().length() > 0)
			exclusiveStartKey = jsonBuilder.toString();
		// The message is logged only when both capacity values came back and the session has a
		// logger.
		if (!ConfigUtils.isEmpty(tableName) && !ConfigUtils.isEmpty(capacity)
				&& session.getLogger() != null) {
			session.getLogger().log(2,
					LogMessageIds.INFO, "Consumed capacity for this operation on table [" + tableName + "] is " + capacity);

		}
	}

	@Override
	public void run() throws Exception {
		sendScanRequest();
	}

	@Override
	public List<TaskResult> getResults() throws Exception {
		return null;
	}

	@Override
	public String describe() {
		return null;
	}

}
