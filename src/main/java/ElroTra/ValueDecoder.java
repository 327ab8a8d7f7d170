/*
 * decode consumes exactly one value from the reader, choosing by type code. Fixed-width numbers
 * are read raw, decimal and unlisted codes as length-prefixed text in the given charset, byte-like
 * codes as length-prefixed bytes, and temporal codes from a length byte that says how many fields
 * follow.
 */
package ElroTra;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

// Reads a bound parameter value of COM_STMT_EXECUTE as its MySQL type has it.
final class ValueDecoder {
	public static Object decode(int type, PacketReader reader, Charset charset) {
		switch (type) {
		case 6:
			return null;
		case 1:
			// The byte cast sign-extends: 0xFF gives -1. The short cast below works the same way.
			return (int) (byte) reader.readByte();
		case 2:
		case 13:
			return (int) (short) reader.readShort();
		case 3:
		case 9:
			return reader.readInt();
		case 8:
			return reader.readLong();
		case 4:
			return Float.intBitsToFloat(reader.readInt());
		case 5:
			return Double.longBitsToDouble(reader.readLong());
		case 0:
		case 246:
			return new BigDecimal(reader.readLengthString(charset));
		case 7:
		case 10:
		case 12: {
			// The length byte decides what follows: 0 gives year 0, month 1, day 1; above 4 hour,
			// minute and second are read; above 7 the microseconds too.
			int length = reader.readByte();
			int year = length > 0 ? reader.readShort() : 0, month = length > 0 ? reader.readByte() : 1, day = length > 0 ? reader.readByte() : 1;
			int hour = length > 4 ? reader.readByte() : 0, minute = length > 4 ? reader.readByte() : 0, second = length > 4 ? reader.readByte() : 0;
			int micros = length > 7 ? reader.readInt() : 0;
			if (type == 10)
				return Date.valueOf(String.format("%04d-%02d-%02d", year, month, day));
			Timestamp value = Timestamp.valueOf(String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second));
			// Microseconds become nanoseconds: 250 gives 250000.
			value.setNanos(micros * 1000);
			return value;
		}
		case 11: {
			int length = reader.readByte();
			boolean negative = length > 0 && reader.readByte() == 1;
			long days = length > 0 ? reader.readInt() : 0;
			int hour = length > 0 ? reader.readByte() : 0, minute = length > 0 ? reader.readByte() : 0, second = length > 0 ? reader.readByte() : 0;
			// Above 8, the microseconds are read only to move past them and are dropped.
			if (length > 8)
				reader.readInt();
			// A negative or multi-day span cannot be a Time, so it comes back as text in hours: 1
			// day and 2 hours, with minutes 3 and seconds 4, gives "26:03:04".
			return negative || days > 0 ? String.format("%s%d:%02d:%02d", negative ? "-" : "", days * 24 + hour, minute, second) : Time.valueOf(String.format("%02d:%02d:%02d", hour, minute, second));
		}
		case 16:
		case 249:
		case 250:
		case 251:
		case 252:
		case 255:
			return reader.readBytes((int) reader.readLength());
		default:
			return reader.readLengthString(charset);
		}
	}
}
