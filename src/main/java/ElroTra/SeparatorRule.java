package ElroTra;

/**
 * Renders a path kept as "/a/b[0]" with the user's separator, e.g. "a.b[0]".
 */
public class SeparatorRule {

	private String separator;

	private boolean escaped;

	/**
	 * @param separator the separator shown between segments
	 * @param escaped whether "\" escapes the next character of the path
	 */
	public SeparatorRule(String separator, boolean escaped) {
		this.separator = separator;
		this.escaped = escaped;
	}

	/**
	 * Formats the path: the leading "/" is dropped, the other "/" become the separator and escapes are removed
	 *
	 * @param path the path
	 * @return the formatted path
	 */
	public String format(StringBuilder path) {
		StringBuilder sb = new StringBuilder(path.length());
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (escaped && c == '\\' && i + 1 < path.length()) {
				sb.append(path.charAt(++i));
			} else if (c == '/') {
				if (i > 0) {
					sb.append(separator);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
