/*
 * Runs SQL YEAR on exactly one argument: null gives null, and any other value is converted to a
 * calendar and its year returned as an INTEGER.
 */
package ElroTra;

import java.sql.Types;

public class YearFunction extends SqlFunction {
  
  public YearFunction() {
	super("YEAR", Types.INTEGER, 1, 1);
  }
  
  @Override
  public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
    checkArguments(args);
    
    if (isNull(args[0]))
      return null;
    
    SqlCalendar cal = ValueConverter.toCalendar(args[0], new SqlCalendar());
    
    return cal.getYear();
  }
}
