/*
 * Builds a JSON CreateTable request from string properties, then signs it and posts it over HTTP.
 * The properties are read from the response's property map, and the partition key always goes to
 * index 0 of each array. A sort key, and provisioned throughput, are added only when their
 * properties allow it. Once the POST returns without throwing, the response is marked successful
 * and completed.
 */
package ElroTra;

public class CreateTableHandler implements StatementHandler {

	@Override
	public void execute(SessionContext session, ExecuteRequest request, RequestContext context) throws ServiceException {
        ResponseContext response = context.getResponse();
        PropertyMap requestProperty = response.getProperties();
        
        String TableName = requestProperty.get("TableName");

        String PartitionKey = requestProperty.get("PartitionKeyName");
    	String PartitionKeyType = requestProperty.get("PartitionKeyType");
    	String SortKey = requestProperty.get("SortKeyName");
    	String SortKeyType = requestProperty.get("SortKeyType");
    	String BillingMode = requestProperty.get("BillingMode");
    	String ReadCapacityUnits = requestProperty.get("ReadCapacityUnits");
    	String WriteCapacityUnits = requestProperty.get("WriteCapacityUnits");
        
        JsonBuilder jb = new JsonBuilder();
        jb.set("/json/AttributeDefinitions[0]/AttributeName", PartitionKey, JsonTypes.STRING);
        jb.set("/json/AttributeDefinitions[0]/AttributeType", PartitionKeyType, JsonTypes.STRING);
        // The sort key needs both a non-empty name and a non-empty type; if either is missing, the
        // table is built with only the hash key.
        if(!(ConfigUtils.isEmpty(SortKey) || ConfigUtils.isEmpty(SortKeyType))) {
        	jb.set("/json/AttributeDefinitions[1]/AttributeName", SortKey, JsonTypes.STRING);
        	jb.set("/json/AttributeDefinitions[1]/AttributeType", SortKeyType, JsonTypes.STRING);
        }
        jb.set("/json/BillingMode", BillingMode, JsonTypes.STRING);
        jb.set("/json/KeySchema[0]/AttributeName", PartitionKey, JsonTypes.STRING);
        jb.set("/json/KeySchema[0]/KeyType", "HASH", JsonTypes.STRING);
        // The same test as above keeps KeySchema[1] and AttributeDefinitions[1] in step, so a
        // RANGE key always has a matching attribute definition.
        if(!(ConfigUtils.isEmpty(SortKey) || ConfigUtils.isEmpty(SortKeyType))) {
        	jb.set("/json/KeySchema[1]/AttributeName", SortKey, JsonTypes.STRING);
        	jb.set("/json/KeySchema[1]/KeyType", "RANGE", JsonTypes.STRING);
        }
        // The check ignores case, so "provisioned" also matches. The capacity strings are written
        // as JSON numbers, so "5" becomes 5, not "5".
        if(ConfigUtils.equalsIgnoreCase("PROVISIONED", BillingMode)) {
        	jb.set("/json/ProvisionedThroughput/ReadCapacityUnits", ReadCapacityUnits, JsonTypes.NUMBER);
        	jb.set("/json/ProvisionedThroughput/WriteCapacityUnits", WriteCapacityUnits, JsonTypes.NUMBER);
        }
        jb.set("/json/TableName", TableName,JsonTypes.STRING);
        
        HttpRequest httpRequest =DynamoDbUtil.buildJsonRequest(context.getSettings());
        httpRequest.setUrl(DynamoDbUtil.resolveEndpoint(context.getSettings()));

        // The signature covers jb.toString(), and the same string is set as the body below, so no
        // jb.set may follow this point.
        DynamoDbUtil.signRequest(httpRequest, session, "post", jb.toString(),"CreateTable");

		HttpExecutor executor = new HttpExecutor(httpRequest,null);
        executor.setBody(jb.toString());

        executor.execute("POST");
        

        // Success is reported only if none of the calls above threw.
        response.getColumns().include("*");        
        response.setValue("Success", "true");
        response.complete();

    }
}
