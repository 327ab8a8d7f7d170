/*
 * Holds a value kind and its text, made either directly or from a JDBC type code and a Java value;
 * toSql renders it as a SQL literal, quoting by kind.
 */
package ElroTra;

import java.sql.Types;

/**
 * A SQL value: its kind and its text.
 */
public class TypedValue {
	private ValueType type;
	private String text;

	public TypedValue(ValueType type, String text) {
		this.type = type;
		this.text = text;
	}

	/**
	 * A value of a JDBC type code.
	 */
	public TypedValue(int type, Object value, Object valueSettings) {
		// A byte array becomes text in UTF-8 (TextEncoding.DEFAULT); any other value goes through
		// toString().
		this(typeOf(type, value), value == null ? null : value instanceof byte[] ? new String((byte[]) value, TextEncoding.DEFAULT) : value.toString());
	}

	private static ValueType typeOf(int type, Object value) {
		// A null value gives kind NULL whatever the type code, so NULL never comes paired with
		// text from this constructor.
		if (value == null)
			return ValueType.NULL;
		switch (type) {
		case Types.BOOLEAN:
		case Types.BIT:
			return ValueType.BOOLEAN;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return ValueType.NUMBER;
		// Every type code not listed, such as Types.VARCHAR or a date type, is treated as a string
		// and so is quoted by toSql.
		default:
			return ValueType.STRING;
		}
	}

	public static TypedValue nullValue() {
		return new TypedValue(ValueType.NULL, null);
	}

	public static TypedValue trueValue() {
		return new TypedValue(ValueType.BOOLEAN, "TRUE");
	}

	public ValueType getType() {
		return type;
	}

	public boolean isNull() {
		return type == ValueType.NULL;
	}

	public String asString(String defaultValue) {
		return text == null ? defaultValue : text;
	}

	/**
	 * The value as SQL text: strings quoted, NULL as NULL.
	 */
	public String toSql() {
		// Null text also gives NULL, even when the kind is not NULL.
		if (type == ValueType.NULL || text == null)
			return "NULL";
		// Quotes are escaped by doubling them: O'Brien gives 'O''Brien'. NUMBER and BOOLEAN text
		// goes out as is, so 42 stays 42.
		if (type == ValueType.STRING || type == ValueType.UNKNOWN)
			return "'" + text.replace("'", "''") + "'";
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
