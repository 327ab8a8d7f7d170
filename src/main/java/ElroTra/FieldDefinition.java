/*
 * An immutable value holder: the constructor stores the six column attributes exactly as given,
 * with no checks or conversions.
 */
package ElroTra;

// The MySQL column definition of one result column.
class FieldDefinition {
	final String name;
	final int type;
	final int charset;
	final int length;
	final int flags;
	final int decimals;

	FieldDefinition(String name, int type, int charset, int length, int flags, int decimals) {
		this.name = name;
		this.type = type;
		this.charset = charset;
		this.length = length;
		this.flags = flags;
		this.decimals = decimals;
	}
}
