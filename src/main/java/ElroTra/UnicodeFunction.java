/*
 * Implements the SQL function UNICODE with an INTEGER result: it returns the numeric char value of
 * the first character of its argument as a string.
 */
package ElroTra;

import java.sql.Types;

public class UnicodeFunction extends SqlFunction
{
    public UnicodeFunction()
    {
        super("UNICODE", Types.INTEGER, 1, 1);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception
    {
        // If checkArguments reports false, the function returns SQL NULL instead of throwing.
        if (this.checkArguments(args, true) == false)
            return null;

        String text = ValueConverter.asString(args[0], null);
        // An empty string yields null. charAt returns a single UTF-16 unit, so a character outside
        // the Basic Multilingual Plane gives its high surrogate value.
        return text.isEmpty() ? null : (int)text.charAt(0);
    }
}
