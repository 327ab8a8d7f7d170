package ElroTra;

/**
 * The column types of DynamoDB attribute types (S, N, B).
 */
public class AttributeTypes {
	public static String typeOf(String attributeType) {
		if ("N".equals(attributeType))
			return "double";
		if ("B".equals(attributeType))
			return "binary";
		return "string";
	}

	public static int dynamoTypeOf(String attributeType) {
		return DynamoTypeParser.parse(attributeType);
	}
}
