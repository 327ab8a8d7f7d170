/*
 * Converts between the driver's type names and java.sql.Types codes through two parallel arrays;
 * the name at each index pairs with the code at the same index.
 */
package ElroTra;

import java.sql.Types;

/**
 * Column type names and their java.sql.Types codes.
 */
public class DataTypes {
	private static final String[] NAMES = { "string", "int", "long", "double", "bool", "binary", "datetime", "date", "time" };
	private static final int[] CODES = { Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.BOOLEAN,
			Types.VARBINARY, Types.TIMESTAMP, Types.DATE, Types.TIME };

	public static String typeName(int type) {
		for (int i = 0; i < CODES.length; i++)
			if (CODES[i] == type)
				return NAMES[i];
		return "string";
	}

	/**
	 * Names match ignoring case, and an unknown or null name gives VARCHAR, so typeCode("LONG")
	 * gives BIGINT but typeCode("text") gives VARCHAR.
	 */
	public static int typeCode(String name) {
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equalsIgnoreCase(name))
				return CODES[i];
		return Types.VARCHAR;
	}
}
