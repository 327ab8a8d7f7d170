/*
 * Implements the SQL function RTRIM with a VARCHAR result: it checks the arguments, converts the
 * first one to a string and removes the trailing part with ConfigUtils.rtrim.
 */
package ElroTra;

import java.sql.Types;

public class RtrimFunction extends SqlFunction
{
    public RtrimFunction()
    {
        super("RTRIM", Types.VARCHAR, 1, 1);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception
    {
        checkArguments(args);
        // checkArguments runs first, so args[0] is only read after the argument list has been
        // validated.
        return ConfigUtils.rtrim(ValueConverter.asString(args[0], null));
    }
}
