/*
 * Sends a DynamoDB DescribeTable request for one table and collects its schema from the JSON
 * reply. describeTable builds and signs the POST request and registers this object as the parser's
 * handler, so handle runs on the /json/Table node. handle fills attributes first, then marks key
 * schema and secondary index details in those same vectors, and last stores the item count. An
 * HTTP 400 whose message contains not authorized is rethrown as not retryable.
 */
package ElroTra;

import java.util.Hashtable;
import java.util.Vector;

public class TableDescriptionParser implements ResponseHandler {
	private Hashtable<String, Vector<String>> attributes = new Hashtable<String, Vector<String>>();
	private Hashtable<String, String> keyAttributes = new Hashtable<String, String>();
	private int itemCount = 0;

	public Hashtable<String, Vector<String>> getAttributes() {
		return attributes;
	}

	public Hashtable<String, String> getKeyAttributes() {
		return keyAttributes;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void describeTable(RequestContext context, String tableName) throws ServiceException {
		JsonBuilder json = new JsonBuilder();
		json.add("/json/TableName", tableName, JsonTypes.STRING);

		HttpRequest request = DynamoDbUtil.buildJsonRequest(context.getSettings());
		request.setUrl(DynamoDbUtil.resolveEndpoint(context.getSettings()));
		DynamoDbUtil.signRequest(request, context.getSettings(), "post", json.toString(), "DescribeTable");
		ResponseParser parser = new ResponseParser(context);
		parser.setRootPath("/json/Table");
		parser.setHandler(this);

		HttpExecutor executor = new HttpExecutor(request, parser);
		executor.setBody(json.toString());

		try {
			executor.execute("POST");
		} catch(ServiceException ex) {
			String errorCode = DriverExceptions.getErrorCode(ex);
			String errorMsg = ConfigUtils.getMessage(ex);
			
			if(ConfigUtils.equalsIgnoreCase(errorCode, "400") && ConfigUtils.contains(errorMsg, "not authorized", true))
				throw DriverExceptions.wrap(ex).setRetryable(false);
			
			throw ex;
		}
	}

	@Override
	public void handle(ServiceResponse response) throws ServiceException {
		ResponseNode node = response.getRoot();
		int index = 0;
		// Definitions are read by index until the first empty name. Each vector holds the type,
		// the comma-separated names of the indexes using the attribute, and "true" when it is a
		// hash key.
		while(true) {
			String namePath = "AttributeDefinitions." + index + ".AttributeName";
			String typePath = "AttributeDefinitions." + index + ".AttributeType";
			String attributeName = node.getValue(namePath);
			
			if (ConfigUtils.isEmpty(attributeName)) {
				break;
			}

			Vector<String> details = new Vector<String>();
			details.add(node.getValue(typePath));
			details.add("");
			details.add("");
			attributes.put(node.getValue(namePath), details);
			index++;
		}
		// The key schema and indexes are read after the attribute loop because they update the
		// vectors it created; names without a definition are skipped there.
		parseKeySchema(node);
		parseIndexes(node, "Global");
		parseIndexes(node, "Local");
		// A missing ItemCount gives 0.
		itemCount = ConfigUtils.intOrDefault(node.getValue("ItemCount"), 0);
	}

	private void parseIndexes(ResponseNode node, String indexType) throws ServiceException {
		int index = 0;
		while(true) {
			String indexNamePath = indexType + "SecondaryIndexes." + index + ".IndexName";
			String indexName = node.getValue(indexNamePath);
			if (ConfigUtils.isEmpty(indexName)) {
				break;
			}

			int keyIndex = 0;
			while(true) {
				String keyPath = indexType + "SecondaryIndexes." + index + ".KeySchema." + keyIndex + ".AttributeName";
				String attributeName = node.getValue(keyPath);
				if (ConfigUtils.isEmpty(attributeName)) {
					break;
				}

				if (attributes.containsKey(attributeName)) {
					Vector<String> details = attributes.get(attributeName);
					// An attribute used by several indexes collects their names, so indexes A then
					// B give "A,B".
					details.set(1, ConfigUtils.isEmpty(details.get(1)) ? indexName : details.get(1) + "," + indexName);

					keyPath = indexType + "SecondaryIndexes." + index + ".KeySchema." + keyIndex + ".KeyType";
					// A HASH key in either a global or a local index sets the hash flag.
					if(ConfigUtils.equalsIgnoreCase(node.getValue(keyPath), "HASH")) {
						details.set(2, "true");
					}
				}
				keyIndex++;
			}
			index++;
		}
	}

	private void parseKeySchema(ResponseNode node) throws ServiceException {
		int index = 0;
		while(true) {
			String key = "KeySchema." + index + ".AttributeName";
			String value = node.getValue(key);
			if (ConfigUtils.isEmpty(value)) {
				break;
			}

			// Every key attribute is listed with an empty value, whatever its key type and even
			// when it has no definition.
			keyAttributes.put(value, "");
			
			key = "KeySchema." + index + ".KeyType";
			if(ConfigUtils.equalsIgnoreCase(node.getValue(key), "HASH") && attributes.containsKey(value)) {
				Vector<String> details = attributes.get(value);
				details.set(2, "true");
			}
			index++;
		}
	}
}
