/*
 * Evaluates TIMEFROMPARTS from five arguments: hour, minute, second, fraction and precision. Each
 * argument is converted to an int, and a failed conversion raises a function error that names that
 * argument. Hour, minute, second and precision are then range-checked. The fraction is turned into
 * nanoseconds according to the precision. The result is a DateValue built on year 1970, month 1,
 * day 1.
 */
package ElroTra;

import java.sql.Types;

/**
 * Function class for TIMEFROMPARTS
 */
public class TimeFromPartsFunction extends SqlFunction {

    /**
     * Constructor for the function class
     */
    public TimeFromPartsFunction() {
        super("TIMEFROMPARTS", Types.TIME, 5, 5);
    }

    /**
     * Contains the evaluation logic of the function
     */
    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        int hour = 0;
        try {
            hour = ValueConverter.asInt(args[0], 0);
        } catch (Exception e) {
            throw ErrorFactory.create("Function",
                    ErrorFactory.localize("Hour is not a valid value."), new Object[0]);
        }

        int minute = 0;
        try {
            minute = ValueConverter.asInt(args[1], 0);
        } catch (Exception e) {
            throw ErrorFactory.create("Function",
                    ErrorFactory.localize("Minutes is not a valid value."), new Object[0]);
        }

        int second = 0;
        try {
            second = ValueConverter.asInt(args[2], 0);
        } catch (Exception e) {
            throw ErrorFactory.create("Function",
                    ErrorFactory.localize("Seconds is not a valid value."), new Object[0]);
        }

        int fraction = 0;
        try {
            fraction = ValueConverter.asInt(args[3], 0);
        } catch (Exception e) {
            throw ErrorFactory.create("Function",
                    ErrorFactory.localize("Fraction is not valid."), new Object[0]);
        }

        int precision = 0;
        try {
            precision = ValueConverter.asInt(args[4], 0);
        } catch (Exception e) {
            throw ErrorFactory.create("Function",
                    ErrorFactory.localize("Precision parameter is not valid."), new Object[0]);
        }

        // Hour must be 0-23, minute and second 0-59, and precision 0-7; a value outside its range
        // raises a function error.
        if (hour < 0 || hour > 23) {
            throw ErrorFactory.create("Function",
                    ErrorFactory.localize("Value of hour does not fall into the valid range."), new Object[0]);
        }

        if (minute < 0 || minute > 59) {
            throw ErrorFactory.create("Function",
                    ErrorFactory.localize("Value of minute does not fall into the valid range."), new Object[0]);
        }

        if (second < 0 || second > 59) {
            throw ErrorFactory.create("Function",
                    ErrorFactory.localize("Value of seconds does not fall into the valid range."), new Object[0]);
        }

        if (precision < 0 || precision > 7) {
            throw ErrorFactory.create("Function",
                    ErrorFactory.localize("Value of precision does not fall into the valid range."), new Object[0]);
        }

        // The fraction's digits are padded on the left with zeros up to precision digits, or cut
        // to the first precision digits. Fraction 5 with precision 3 gives "005", and fraction
        // 12345 with precision 2 gives "12". Precision 0 drops the fraction.
        String fractionStr = fraction + "";
        if (precision > fractionStr.length()) {
            int diff = precision - fractionStr.length();
            for (; diff > 0; diff--) {
                fractionStr = "0" + fractionStr;
            }
        } else {
            if(precision > 0) {
                fractionStr = fractionStr.substring(0, precision);
            } else {
                fractionStr = "";
            }
        }
        int nano = 0;
        // The string is empty only when precision is 0, and then nano stays 0.
        if(!ConfigUtils.isEmpty(fractionStr)) {
            // The digits are a fraction of a second with precision places, so they are scaled by
            // 10^(9 - precision). For "005" with precision 3, that is 5 * 1,000,000 = 5,000,000
            // ns, which is 0.005 s.
            nano = Integer.parseInt(fractionStr) * (int) Math.pow(10, 9 - precision);
        }

        DateValue dt = new DateValue(1970, 1, 1, hour, minute, second, nano);

        dt.setType(2);

        return dt;
    }
}
