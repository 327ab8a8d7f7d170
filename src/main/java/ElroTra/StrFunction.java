/*
 * Implements the SQL STR function, returning VARCHAR from one to three arguments: a number, a
 * total length defaulting to 10, and a number of decimals capped at 16. When the whole part does
 * not fit the length, the result is a run of '*' characters; otherwise it is the number rounded
 * half up to as many decimals as fit. A length of 0, or arguments rejected by checkArguments, give
 * null.
 */
package ElroTra;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

public class StrFunction extends SqlFunction {
    public StrFunction() {
        super("STR", Types.VARCHAR, 1, 3);
    }
    
    @Override
    public Object evaluate(final EvaluationContext context, final Object[] args) throws Exception {
        if (!checkArguments(args, true)) {
            return null;
        }
        double value;
        try {
            value = ValueConverter.toDouble(args[0], 0.0);
        }
        catch (Exception ex) {
            // Any failure to convert the first argument is reported as a request for a number.
            throw ErrorFactory.create("Function", ErrorFactory.localize("You must provide a number to convert."), new Object[0]);
        }
        int length = 10;
        if (args.length > 1) {
            length = ValueConverter.asInt(args[1], 0);
            if (length < 0) {
                throw ErrorFactory.create("Function", ErrorFactory.localize("You must specify a positive number for the length."), new Object[0]);
            }
        }
        if (length == 0) {
            return null;
        }
        // -1 means no decimals were asked for, which later rounds to a whole number.
        int decimals = -1;
        if (args.length > 2) {
            decimals = ValueConverter.asInt(args[2], 0);
            if (decimals < 0) {
                throw ErrorFactory.create("Function", ErrorFactory.localize("You must provide a positive number for the decimal parameter."), new Object[0]);
            }
            if (decimals > 16) {
                decimals = 16;
            }
        }
        String sign = "";
        if (value < 0.0) {
            sign = "-";
            value = Math.abs(value);
            // The minus sign takes one place of the length.
            --length;
        }
        final long wholePart = toLong(Math.floor(value));
        String stars = "";
        // For example, STR(-12345, 4): the length drops to 3 for the sign, "12345" has 5 digits,
        // so the length goes back to 4 and "****" is returned.
        if (toText(wholePart).length() > length) {
            length += sign.length();
            while (length-- > 0) {
                stars += "*";
            }
            return stars;
        }
        final String text = toText(wholePart);
        int room = length - text.length();
        // With no decimals requested, the value is rounded to a whole number; for example STR(3.6)
        // gives "4".
        if (decimals <= 0) {
            return sign + roundTo(0, value).toPlainString();
        }
        // A room of one or less leaves no space for a decimal point and a digit, so the value is
        // rounded to a whole number.
        if (room <= 1) {
            return sign + roundTo(0, value).toPlainString();
        }
        // One place of the room goes to the decimal point. For example, STR(3.14159, 10, 2) has
        // room 9, then 8, so places is min(8, 2) = 2 and the result is "3.14".
        --room;
        final int places = Math.min(room, decimals);
        return sign + roundTo(places, value).toPlainString();
    }
    
    private static long toLong(final double value) {
        return new Double(value).longValue();
    }
    
    private static String toText(final long value) {
        return "" + value;
    }
    
    private static BigDecimal roundTo(final int scale, final double value) {
        // BigDecimal.valueOf uses the double's shortest decimal string, so HALF_UP rounds that
        // printed value rather than the exact binary one.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
    }
}
