package ElroTra;

import java.sql.Types;

/**
 * This class implements the TRIM function. 
 * Removes the given characters from the beginning and/or end of a string.
 * 
 * Syntax: 
 * TRIM(LEADING | TRAILING | BOTH [ , characters ] [ , character-expression ])
 */
public class TrimFunction extends SqlFunction{
	/**
	 * Used to memorize the position of the trimming.
	 */
	private static int leadingMode=0, trailingMode=1, bothMode=2;
	/**
	 * Constructor for class TrimFunction.
	 */
	public TrimFunction() {
		super("TRIM",Types.VARCHAR,1,3);
	}
	/**
	 * Trims the characters at the beginning and/or end of the string.
	 * If the string to trim is empty or null it is returned as is.
	 * If the character list is null the result is null.
	 * @param context The evaluation context. 
	 * @param params  Values for the function parameters.
	 * The params[0] is the LEADING, TRAILING or BOTH keyword.
	 * With two parameters, params[1] is the string to trim and a blank is trimmed.
	 * With three parameters, params[1] is the list of characters to trim 
	 * and params[2] is the string to trim.
	 * @return 
	 * The string cut at the chosen side(s) until the first character 
	 * not in the character list occurs.
	 */
	@Override
	public Object evaluate(EvaluationContext context, Object[] params) throws Exception {
		// When checkArguments rejects the parameters, the result is null rather than an error.
		if(!checkArguments(params,true)) return null;
		int trimPosition=TrimFunction.bothMode;
		String trimCharacters=" ",trimString=null;
		String trimMode=ValueConverter.asString(params[0],null);
		if(ConfigUtils.equalsIgnoreCase("LEADING",trimMode)) {
			trimPosition=TrimFunction.leadingMode;
		}
		else if(ConfigUtils.equalsIgnoreCase("TRAILING",trimMode)) {
			trimPosition=TrimFunction.trailingMode;
		}
		else if(ConfigUtils.equalsIgnoreCase("BOTH",trimMode)) {
			trimPosition=TrimFunction.bothMode;
		}
		else throw ErrorFactory.create("Function",
			ErrorFactory.localize("The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'."),
			new Object[0]);
		// With only one parameter, trimString stays null and the blank default for the characters
		// is kept.
		if(params.length==2) {
			trimString=ValueConverter.asString(params[1],null);
		}
		else if(params.length==3) {
			trimCharacters=ValueConverter.asString(params[1],null);
			trimString=ValueConverter.asString(params[2],null);
		}
		// Only a null character list ends here. An empty list trims nothing.
		if(trimCharacters==null) return null; //A run time error
		if(ConfigUtils.isEmpty(trimString)) return trimString;
		if(trimPosition==TrimFunction.leadingMode) {
			return TrimFunction.trimLeading(trimCharacters,trimString);
		}
		if(trimPosition==TrimFunction.trailingMode) {
			return TrimFunction.trimTrailing(trimCharacters,trimString);
		}
		return TrimFunction.trimBoth(trimCharacters,trimString);
	}
	/**
	 * Cuts the characters from the character list from the beginning and end 
	 * of the string until it reaches a character not in the character list.
	 * @param characters  A list with characters to cut.
	 * @param sourceString  The source string.
	 * @return The cutted string.
	 */
	private static String trimBoth(String characters,String sourceString) {
		// Each position is compared against the whole character set. With characters "xy", "xyaxy"
		// has low move 0→2 and high move 5→3, giving "a".
		char[] cutChars=characters.toCharArray();
		int low=0;
		int high=sourceString.length();
		boolean isCutted=true;
		while(low<high && isCutted) {
			isCutted=false;
			for(int i=0;i<cutChars.length;i++) {
				if(sourceString.charAt(low)==cutChars[i]) {
					isCutted=true;
					low++;
					break;
				}
			}
		}
		// The trailing pass stops at low, so a string made only of trimmed characters yields "".
		isCutted=true;
		while(high>low && isCutted) {
			isCutted=false;
			for(int i=0;i<cutChars.length;i++) {
				if(sourceString.charAt(high-1)==cutChars[i]) {
					isCutted=true;
					high--;
					break;
				}
			}
			if(!isCutted) break;
		}
		// The same instance is returned when nothing was trimmed.
		if(low<=0 && high>=sourceString.length()) return sourceString;
		return sourceString.substring(low,high);
	}
	/**
	 * Cuts the characters from the character list from the beginning of 
	 * the string until it reaches a character not in the character list.
	 * @param characters  A list with characters to cut.
	 * @param sourceString  The source string.
	 * @return The cutted string.
	 */
	private static String trimLeading(String characters,String sourceString) {
		char[] cutChars=characters.toCharArray();
		int low=0;
		int high=sourceString.length();
		boolean isCutted=true;
		while(low<high && isCutted) {
			isCutted=false;
			for(int i=0;i<cutChars.length;i++) {
				if(sourceString.charAt(low)==cutChars[i]) {
					isCutted=true;
					low++;
					break;
				}
			}
		}
		// A substring is made only when something was cut; otherwise the input instance is
		// returned.
		if(low>0) return sourceString.substring(low,high);
		return sourceString;
	}
	/**
	 * Cuts the characters from the character list from the end of the string 
	 * until it reaches a character not in the character list.
	 * @param characters  A list with characters to cut.
	 * @param sourceString  The source string.
	 * @return The cutted string.
	 */
	private static String trimTrailing(String characters,String sourceString) {
		char[] cutChars=characters.toCharArray();
		int low=0;
		int high=sourceString.length();
		boolean isCutted=true;
		while(high>low && isCutted) {
			isCutted=false;
			for(int i=0;i<cutChars.length;i++) {
				if(sourceString.charAt(high-1)==cutChars[i]) {
					isCutted=true;
					high--;
					break;
				}
			}
		}
		// As with leading trims, the input instance is returned unchanged when nothing was cut.
		if(high<sourceString.length()) return sourceString.substring(low,high);
		return sourceString;
	}
}
