package ElroTra;

/**
 * This class implements the RIGHT function. 
 * Retrieves a substring of a character string.
 * RIGHT retrieves a substring that starts with the specified number of 
 * characters from the right side of the string.
 * 
 * Syntax: 
 * RIGHT(character-expression,count-expression)
 */
public class RightFunction extends SqlFunction{
	/**
	 * Constructor for class RightFunction.
	 */
	public RightFunction() {
		super("RIGHT",12,2,2);
	}
	/**
	 * Returns the right part of the first specified string. The rightmost 
	 * indicated characters are included in the return value.
	 * @param context The evaluation context. 
	 * @param params  Values for the function parameters.
	 * The params[0] is the source character string
	 * The params[1] is the count of characters to this string
	 * @return 
	 * Returns the rightmost characters of the string, or null if
	 * one of the parameter values is null.
	 */
	@Override
	public Object evaluate(EvaluationContext context, Object[] params) throws Exception {
		checkArguments(params);
		if(isNull(params[0]) || isNull(params[1])) return null;
		//Return the Null value if one of the parameter values is Null.
		String sourceString=ValueConverter.asString(params[0],null);
		int count=ValueConverter.asInt(params[1],0);
		// A negative count is rejected; a count of zero returns the empty string.
		if(count<0) throw ErrorFactory.create("Function",
			ErrorFactory.localize("You must provide a positive number for the characters to count."), new Object[0]);
		else {
			// The start index is clamped at 0. "abc" with count 2 starts at 1 and gives "bc"; with
			// count 5 it starts at max(0,-2)=0 and gives "abc".
			count=Math.max(0,sourceString.length()-count);
			return sourceString.substring(count,sourceString.length());
		}
	}
}
