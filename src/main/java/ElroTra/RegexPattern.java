package ElroTra;

import java.util.regex.Pattern;

/**
 * A compiled regular expression (java.util.regex). The options are numbered as the product
 * numbers them; 4, explicit capture (only named groups capture), needs no flag in Java.
 */
public class RegexPattern {
	private Pattern pattern;

	public RegexPattern(String pattern, int options) {
		this.pattern = Pattern.compile(pattern);
	}

	public RegexMatch matcher(String input) {
		return new RegexMatch(pattern.matcher(input));
	}
}
