package ElroTra;

/**
 * What a LIKE pattern asks for: anything ('%'), the literal itself (no
 * wildcard), a prefix ('ab%') or a part ('%ab%'). Other patterns are none
 * of these (null).
 */
public class LikePattern {
	public enum Kind {
		Anything, Literal, StartsWith, Contains
	}

	public static Kind classify(String pattern) {
		if (pattern.length() > 0 && pattern.replace("%", "").length() == 0)
			return Kind.Anything;
		String inner = stripWildcards(pattern);
		if (inner.indexOf('%') >= 0 || inner.indexOf('_') >= 0)
			return null;
		boolean leading = pattern.startsWith("%");
		boolean trailing = pattern.endsWith("%");
		if (!leading && !trailing)
			return Kind.Literal;
		if (!leading)
			return Kind.StartsWith;
		if (trailing)
			return Kind.Contains;
		return null;
	}

	/** The pattern without its leading and trailing '%'. */
	public static String stripWildcards(String pattern) {
		int start = 0, end = pattern.length();
		while (start < end && pattern.charAt(start) == '%')
			start++;
		while (end > start && pattern.charAt(end - 1) == '%')
			end--;
		return pattern.substring(start, end);
	}
}
