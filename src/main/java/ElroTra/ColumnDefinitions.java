/*
 * Builds one MySQL field definition for each cursor column by switching on the column's
 * java.sql.Types code. Each group of types gets a fixed set of numbers. Any type not listed falls
 * to the default text definition, whose character-set value follows the connection's
 * character_set_results setting.
 */
package ElroTra;

import java.sql.Types;
import java.util.Map;

// Maps a cursor's columns (java.sql.Types) to MySQL column definitions.
final class ColumnDefinitions {
	public static FieldDefinition[] from(Cursor cursor, Map<String, String> settings) {
		// The match ignores case, so "LATIN1" also gives 8. A missing setting gives null, which
		// equalsIgnoreCase rejects, so 255 is used.
		int text = "latin1".equalsIgnoreCase(settings.get("character_set_results")) ? 8 : 255;
		FieldDefinition[] fields = new FieldDefinition[cursor.getColumnCount()];
		for (int i = 0; i < fields.length; i++) {
			String name = cursor.getColumnName(i);
			switch (cursor.getColumnType(i)) {
			case Types.BIT:
			case Types.BOOLEAN:
				fields[i] = new FieldDefinition(name, 1, 63, 1, 128, 0);
				break;
			case Types.TINYINT:
				fields[i] = new FieldDefinition(name, 1, 63, 4, 128, 0);
				break;
			case Types.SMALLINT:
				fields[i] = new FieldDefinition(name, 2, 63, 6, 128, 0);
				break;
			case Types.INTEGER:
				fields[i] = new FieldDefinition(name, 3, 63, 11, 128, 0);
				break;
			case Types.BIGINT:
				fields[i] = new FieldDefinition(name, 8, 63, 20, 128, 0);
				break;
			case Types.REAL:
				fields[i] = new FieldDefinition(name, 4, 63, 12, 128, 31);
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				fields[i] = new FieldDefinition(name, 5, 63, 22, 128, 31);
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				fields[i] = new FieldDefinition(name, 246, 63, 65, 128, 30);
				break;
			case Types.DATE:
				fields[i] = new FieldDefinition(name, 10, 63, 10, 128, 0);
				break;
			case Types.TIME:
				fields[i] = new FieldDefinition(name, 11, 63, 10, 128, 0);
				break;
			case Types.TIMESTAMP:
				fields[i] = new FieldDefinition(name, 12, 63, 26, 128, 6);
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				fields[i] = new FieldDefinition(name, 252, 63, 65535, 128 | 16, 0);
				break;
			// Every type not named above, VARCHAR included, lands here. It is the only case that
			// takes the settings-dependent value from the start of the method and 0 in the fifth
			// argument.
			default:
				fields[i] = new FieldDefinition(name, 253, text, 65535, 0, 0);
			}
		}
		return fields;
	}
}
