package ElroTra;

public class YearFunction extends SqlFunction {
  
  public YearFunction() {
	super("YEAR", 4, 1, 1);
  }
  
  @Override
  public Object evaluate(EvaluationContext tab, Object[] args) throws Exception {
    checkArguments(args);
    
    if (isNull(args[0]))
      return null;
    
    SqlCalendar cal = ValueConverter.toCalendar(args[0], new SqlCalendar());
    
    return cal.getYear();
  }
}
