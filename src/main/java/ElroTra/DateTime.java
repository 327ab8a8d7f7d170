package ElroTra;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time, written in UTC. In a pattern, Z stands for the literal
 * "Z" that marks UTC (as in the x-amz-date form yyyyMMdd'T'HHmmssZ).
 */
public class DateTime {
	private static final String[] FORMATS = { "yyyyMMdd'T'HHmmss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss" };
	private final Date time;

	private DateTime(Date time) {
		this.time = time;
	}

	public static DateTime now() {
		return new DateTime(new Date());
	}

	/** Reads a UTC time such as 20150830T123600Z or 2015-08-30T12:36:00Z. */
	public static DateTime parse(String text) throws ServiceException {
		for (String pattern : FORMATS) {
			try {
				return new DateTime(utc(pattern).parse(text.trim()));
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw ErrorFactory.newException(327683, "Invalid date time: {0}", text);
	}

	public String format(String pattern) {
		return utc(pattern.replace("Z", "'Z'")).format(time);
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
