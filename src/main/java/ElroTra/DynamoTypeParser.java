package ElroTra;

/**
 * DynamoDB attribute type descriptors and their codes: L 0, SS 1, S 2, NS 3,
 * BS 4, B 5, M 6, BOOL 7, N 8, NULL 9.
 */
public class DynamoTypeParser {
	static final String[] NAMES = { "L", "SS", "S", "NS", "BS", "B", "M", "BOOL", "N", "NULL" };

	/** The code of a descriptor ("S", "N", ...) or of a code written as a number; S when unknown. */
	public static int parse(String type) {
		if (type == null)
			return 2;
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equalsIgnoreCase(type))
				return i;
		return ConfigUtils.isInteger(type) ? Integer.parseInt(type) : 2;
	}
}
