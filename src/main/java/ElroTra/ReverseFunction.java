package ElroTra;

/**
 * Defines REVERSE function in expression.
 */
public class ReverseFunction extends SqlFunction
{
    /**
	 * Sets the function name and parameter counts.
	 */
    public ReverseFunction()
    {
        // Result type 12 is java.sql.Types.VARCHAR; exactly one argument is allowed.
        super("REVERSE", 12, 1, 1);
    }

    /**
	 * Returns the reversed string value of the parameter, or null if the parameter is null.
	 */
    @Override
    public Object evaluate(EvaluationContext context, Object[] parameters) throws Exception
    {
        checkArguments(parameters);
    
        if (isNull(parameters[0]))
        {
            return null;
        }
        
        // StringBuffer.reverse keeps surrogate pairs in order; "abc" gives "cba".
        return new StringBuffer(ValueConverter.asString(parameters[0], null)).reverse().toString();
    }
}
