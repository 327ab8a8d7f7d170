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
		ResponseParser config = new ResponseParser(context);
		config.setRootPath("/json/Table");
		config.setHandler(this);

		HttpExecutor executor = new HttpExecutor(request, config);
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
		while(true) {
			String name = "AttributeDefinitions." + index + ".AttributeName";
			String type = "AttributeDefinitions." + index + ".AttributeType";
			String key = node.getValue(name);
			
			if (ConfigUtils.isEmpty(key)) {
				break;
			}

			Vector<String> details = new Vector<String>();
			details.add(node.getValue(type));
			details.add("");
			details.add("");
			attributes.put(node.getValue(name), details);
			index++;
		}
		parseKeySchema(node);
		parseIndexes(node, "Global");
		parseIndexes(node, "Local");
		itemCount = ConfigUtils.intOrDefault(node.getValue("ItemCount"), 0);
	}

	private void parseIndexes(ResponseNode node, String indexType) throws ServiceException {
		int index = 0;
		while(true) {
			String indexName = indexType + "SecondaryIndexes." + index + ".IndexName";
			String indexValue = node.getValue(indexName);
			if (ConfigUtils.isEmpty(indexValue)) {
				break;
			}

			int keyIndex = 0;
			while(true) {
				String key = indexType + "SecondaryIndexes." + index + ".KeySchema." + keyIndex + ".AttributeName";
				String attributeValue = node.getValue(key);
				if (ConfigUtils.isEmpty(attributeValue)) {
					break;
				}

				if (attributes.containsKey(attributeValue)) {
					Vector<String> details = attributes.get(attributeValue);
					details.set(1, ConfigUtils.isEmpty(details.get(1)) ? indexValue : details.get(1) + "," + indexValue);

					key = indexType + "SecondaryIndexes." + index + ".KeySchema." + keyIndex + ".KeyType";
					if(ConfigUtils.equalsIgnoreCase(node.getValue(key), "HASH")) {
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
