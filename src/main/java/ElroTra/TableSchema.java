package ElroTra;

import java.util.LinkedHashMap;

/**
 * The columns of a table found from its items, in the order found, each with
 * the type its values show (row scan): numbers are int, long or double as
 * their values need, BOOL is bool, B binary, anything else or a mix string.
 */
public class TableSchema {
	private final LinkedHashMap<String, String> types = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, Integer> dynamoTypes = new LinkedHashMap<String, Integer>();

	public TableSchema(SessionContext session) {
	}

	public void addColumn(String name, String type, int dynamoType) {
		types.put(name, type);
		dynamoTypes.put(name, dynamoType);
	}

	/** Takes a value of the column with its type marker (DynamoTypeParser's codes). */
	public void mergeColumn(String name, String sample, int marker) {
		String type = typeOf(sample, marker);
		if (!types.containsKey(name) || types.get(name) == null) {
			types.put(name, type);
			dynamoTypes.put(name, marker);
		} else if (type != null && !type.equals(types.get(name))) {
			String known = types.get(name);
			if (isNumber(known) && isNumber(type))
				types.put(name, known.equals("double") || type.equals("double") ? "double" : "long");
			else
				types.put(name, "string");
			if (dynamoTypes.get(name) < 0)
				dynamoTypes.put(name, marker);
		}
	}

	private static boolean isNumber(String type) {
		return type.equals("int") || type.equals("long") || type.equals("double");
	}

	/** The type a value shows, or null for a NULL. */
	private static String typeOf(String sample, int marker) {
		switch (marker) {
		case 9:
			return null;
		case 7:
			return "bool";
		case 5:
			return "binary";
		case 8:
			try {
				long value = Long.parseLong(sample);
				return value == (int) value ? "int" : "long";
			} catch (NumberFormatException e) {
				return "double";
			}
		default:
			return "string";
		}
	}

	public Iterable<String> getColumnNames() {
		return types.keySet();
	}

	public String getType(String name) {
		String type = types.get(name);
		return type == null ? "string" : type;
	}

	/** The DynamoDB type of the column ("S", "N", ...), or "" when none is known. */
	public String getDynamoType(String name) {
		Integer code = dynamoTypes.get(name);
		return code == null || code < 0 || code >= DynamoTypeParser.NAMES.length ? "" : DynamoTypeParser.NAMES[code];
	}
}
