/*
 * Each method checks for null first, then the Java types it handles directly, and otherwise works
 * from the asString text. That way char arrays, UTF-8 byte arrays and BigDecimal (in plain
 * notation, with no exponent) convert through their text.
 */
package ElroTra;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * Converts the argument values of the SQL functions. Null gives the default; a value that cannot be converted throws.
 */
public final class ValueConverter {

	private ValueConverter() {
	}

	public static String asString(Object value, String defaultValue) {
		if (value == null)
			return defaultValue;
		if (value instanceof char[])
			return new String((char[]) value);
		if (value instanceof byte[])
			return new String((byte[]) value, StandardCharsets.UTF_8);
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}

	public static int asInt(Object value, int defaultValue) {
		if (value == null)
			return defaultValue;
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		return new BigDecimal(asString(value, null).trim()).intValue();
	}

	public static double toDouble(Object value, double defaultValue) {
		if (value == null)
			return defaultValue;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return Double.parseDouble(asString(value, null).trim());
	}

	/**
	 * A date value of a DateValue, a java.util.Date or a text "yyyy-MM-dd[( |T)HH:mm:ss[.fraction]]".
	 */
	public static DateValue asDate(Object value, DateValue defaultValue) {
		if (value == null)
			return defaultValue;
		if (value instanceof DateValue)
			return (DateValue) value;
		LocalDateTime time;
		int type = 0;
		if (value instanceof Date) {
			time = new Timestamp(((Date) value).getTime()).toLocalDateTime();
		} else {
			String text = asString(value, null).trim();
			// A trailing Z is only cut off; no time zone shift is applied.
			if (text.endsWith("Z"))
				text = text.substring(0, text.length() - 1);
			// Text of up to 10 characters is read as a date only, at midnight, and marked with
			// type 1. Longer text is read as date and time, with a blank accepted in place of T.
			if (text.length() <= 10) {
				time = LocalDate.parse(text).atStartOfDay();
				type = 1;
			} else {
				time = LocalDateTime.parse(text.replace(' ', 'T'));
			}
		}
		DateValue date = new DateValue(time.getYear(), time.getMonthValue(), time.getDayOfMonth(), time.getHour(), time.getMinute(),
				time.getSecond(), time.getNano());
		date.setType(type);
		return date;
	}

	/**
	 * A calendar set to the date value of the value.
	 */
	public static SqlCalendar toCalendar(Object value, SqlCalendar defaultValue) {
		// A null value comes back from asDate as null, which selects defaultValue; text that
		// cannot be parsed throws there.
		DateValue date = asDate(value, null);
		if (date == null)
			return defaultValue;
		SqlCalendar calendar = new SqlCalendar();
		calendar.setTimeInMillis(date.getTime());
		return calendar;
	}
}
