package ElroTra;

import java.sql.Types;

/**
 * This function converts a date in form of Gregorian calendar into the number of days since '0000-00-00'.
 */
public class ToDaysFunction extends SqlFunction
{
    // The epoch starting date
    private static DateValue EPOCH_DATE = new DateValue(1582, 10, 15, 0, 0, 0);
    
    // Days offset from 0000/00/00 to 1582/10/15
    private static int DAYS_OFFSET = 578101;
    
	/**
	 * Sets the function name and parameter counts.
	 */
    public ToDaysFunction()
    {
        // Takes one argument and returns INTEGER.
        super("TO_DAYS", Types.INTEGER, 1, 1);
    }

    /**
	 * Returns the day number of the date parameter, or null if it is null.
	 */
    @Override
    public Object evaluate(EvaluationContext context, Object[] parameters) throws Exception
    {
        checkArguments(parameters);
    
        // First get the date parameter
        DateValue date = ValueConverter.asDate(parameters[0], null);
        
        // Return null if the date parameter is null
        if (date == null)
        {
            return null;
        }
        
        // Dates before 1582-10-15 raise a "Function" error instead of a day number. From that date
        // on, the result is DAYS_OFFSET plus the days since it, cast to int.
        if (date.getTime() >= EPOCH_DATE.getTime())
        {
            return DAYS_OFFSET + (int)date.diffDays(EPOCH_DATE, 0); 
        }
        else
        {
            throw ErrorFactory.create("Function",
                        "The parameter '{0}' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TO_DAYS function is not reliable.",
                        new Object[]{date.toString()});
        }
    }
}
