package ElroTra;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A calendar over a date value of the SQL functions (UTC and proleptic Gregorian, as DateValue counts); new ones hold the current time.
 */
public class SqlCalendar extends GregorianCalendar {
	private static final long serialVersionUID = 1L;

	public SqlCalendar() {
		super(TimeZone.getTimeZone("UTC"));
		setGregorianChange(new java.util.Date(Long.MIN_VALUE));
	}

	public int getYear() {
		return get(YEAR);
	}
}
