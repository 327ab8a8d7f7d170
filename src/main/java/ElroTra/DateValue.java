package ElroTra;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

/**
 * A date, time or timestamp value of the SQL functions (proleptic Gregorian calendar, no time zone).
 */
public class DateValue {
	private LocalDateTime value;
	// 0 timestamp, 1 date, 2 time
	private int type;

	public DateValue(int year, int month, int day, int hour, int minute, int second) {
		this(year, month, day, hour, minute, second, 0);
	}

	public DateValue(int year, int month, int day, int hour, int minute, int second, int nano) {
		this.value = LocalDateTime.of(year, month, day, hour, minute, second, nano);
	}

	/**
	 * Sets the kind of value: 0 timestamp, 1 date, 2 time.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Milliseconds since 1970-01-01 00:00:00.
	 */
	public long getTime() {
		return value.toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	/**
	 * The number of calendar days from the given date to this one (this - date).
	 *
	 * @param mode 0: whole calendar days, the time of day is not counted.
	 */
	public long diffDays(DateValue date, int mode) {
		return ChronoUnit.DAYS.between(date.value.toLocalDate(), value.toLocalDate());
	}

	@Override
	public String toString() {
		String time = String.format("%02d:%02d:%02d", value.getHour(), value.getMinute(), value.getSecond());
		if (value.getNano() != 0)
			time += ("." + String.format("%09d", value.getNano())).replaceAll("0+$", "");
		if (type == 2)
			return time;
		String date = value.toLocalDate().toString();
		return type == 1 ? date : date + " " + time;
	}
}
