/*
 * Builds a DynamoDB GetItem body from the table metadata and the key values, then signs and posts
 * it. The parser calls back into handle(), which stores the returned Item. exists() and
 * getItemJson() therefore describe the most recent load() once it has returned.
 */
package ElroTra;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads one item of the statement's table by its key (DynamoDB GetItem,
 * consistent read): whether it exists, and the item as AttributeValue JSON.
 */
public class GetItemOperation implements ResponseHandler {
	private String itemJson;

	/** Reads the item whose key columns have the values given. */
	public void load(RequestContext context, Hashtable key) throws DriverException {
		SessionContext session = (SessionContext) context.get("connection");
		ExecuteRequest query = (ExecuteRequest) context.get("query");
		TableMetadata table = ConnectionStringParser.getTableMetadata(session, query.getStatement().getTableName());
		JsonBuilder json = new JsonBuilder();
		json.put("$json.TableName", table.getProperty("other:tableApiName"), JsonTypes.STRING);
		for (Enumeration names = key.keys(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			ColumnInfo column = table.getColumn(name);
			// Each key column's AttributeValue type comes from its "other:dynamodatatype"
			// property. It falls back to "S" when the table has no such column or the column has
			// no type. For key {id=42} with type N, the body gets "Key":{"id":{"N":"42"}}, with
			// the value always written as a string.
			String type = column == null || ConfigUtils.isEmpty(column.getProperty("other:dynamodatatype")) ? "S" : column.getProperty("other:dynamodatatype");
			json.put("$json.Key." + name + "." + type, ConfigUtils.asString(key.get(name)), JsonTypes.STRING);
		}
		// This value is put without a type, so it is written as the literal true rather than the
		// string "true".
		json.put("$json.ConsistentRead", "true");
		HttpRequest request = DynamoDbUtil.buildJsonRequest(session);
		request.setUrl(DynamoDbUtil.resolveEndpoint(session));
		// The signature is computed over json.toString(), the same text later sent as the body, so
		// the two must come from the unchanged builder.
		DynamoDbUtil.signRequest(request, session, "post", json.toString(), "GetItem");
		ResponseParser parser = new ResponseParser(context);
		parser.setHandler(this);
		Hashtable<String, String> tags = new Hashtable<String, String>();
		tags.put("/json/Item", "itemJson");
		parser.setTagMap(tags);
		// The item is cleared before sending, so an answer with no Item leaves exists() false
		// instead of showing a previous item.
		itemJson = null;
		HttpExecutor executor = new HttpExecutor(request, parser);
		executor.setBody(json.toString());
		executor.execute("POST");
	}

	@Override
	public void handle(ServiceResponse response) {
		itemJson = response.getRoot().getValue("itemJson");
	}

	public boolean exists() {
		return itemJson != null;
	}

	/** The item, as {"attr":{"S":"..."},...}. */
	public String getItemJson() {
		return itemJson;
	}
}
