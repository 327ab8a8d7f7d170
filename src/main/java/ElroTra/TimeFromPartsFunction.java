package ElroTra;

/**
 * Function class for TIMEFROMPARTS
 */
public class TimeFromPartsFunction extends AbstractFunction {

    /**
     * Constructor for the function class
     */
    public TimeFromPartsFunction() {
        super("TIMEFROMPARTS", 92, 5, 5);
    }

    /**
     * Contains the evaluation logic of the function
     */
    @Override
    public Object evaluate(EvalContext c, Object[] p) throws Exception {
        checkArguments(p);
        int hour = 0;
        try {
            hour = NumberConverter.toInt(p[0], 0);
        } catch (Exception e) {
            throw FunctionErrors.create("Function",
                    FunctionErrors.message("Hour is not a valid value."), new Object[0]);
        }

        int minute = 0;
        try {
            minute = NumberConverter.toInt(p[1], 0);
        } catch (Exception e) {
            throw FunctionErrors.create("Function",
                    FunctionErrors.message("Minutes is not a valid value."), new Object[0]);
        }

        int second = 0;
        try {
            second = NumberConverter.toInt(p[2], 0);
        } catch (Exception e) {
            throw FunctionErrors.create("Function",
                    FunctionErrors.message("Seconds is not a valid value."), new Object[0]);
        }

        int fraction = 0;
        try {
            fraction = NumberConverter.toInt(p[3], 0);
        } catch (Exception e) {
            throw FunctionErrors.create("Function",
                    FunctionErrors.message("Fraction is not valid."), new Object[0]);
        }

        int precision = 0;
        try {
            precision = NumberConverter.toInt(p[4], 0);
        } catch (Exception e) {
            throw FunctionErrors.create("Function",
                    FunctionErrors.message("Precision parameter is not valid."), new Object[0]);
        }

        if (hour < 0 || hour > 23) {
            throw FunctionErrors.create("Function",
                    FunctionErrors.message("Value of hour does not fall into the valid range."), new Object[0]);
        }

        if (minute < 0 || minute > 59) {
            throw FunctionErrors.create("Function",
                    FunctionErrors.message("Value of minute does not fall into the valid range."), new Object[0]);
        }

        if (second < 0 || second > 59) {
            throw FunctionErrors.create("Function",
                    FunctionErrors.message("Value of seconds does not fall into the valid range."), new Object[0]);
        }

        if (precision < 0 || precision > 7) {
            throw FunctionErrors.create("Function",
                    FunctionErrors.message("Value of precision does not fall into the valid range."), new Object[0]);
        }

        String fractionStr = fraction + "";
        if (precision > fractionStr.length()) {
            int diff = precision - fractionStr.length();
            for (; diff > 0; diff--) {
                fractionStr += "0";
            }
        } else {
            if(precision > 0) {
                fractionStr = fractionStr.substring(0, precision);
            } else {
                fractionStr = "";
            }
        }
        int nano = 0;
        if(!ConfigUtils.isEmpty(fractionStr)) {
            nano = Integer.parseInt(fractionStr);
        }

        DateTimeValue dt = new DateTimeValue(1970, 1, 1, hour, minute, second, nano);

        dt.setType(2);

        return dt;
    }
}
