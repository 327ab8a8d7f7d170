package ElroTra;

/**
 * Reads a "k=v;k2=v2" property list one entry at a time; empty entries are skipped.
 */
public class PropertyListParser {
	private String text;

	private int pos;

	public PropertyListParser(String text) {
		this.text = text;
	}

	/**
	 * Read the next entry.
	 *
	 * @return the next key and value, or null at the end of the list
	 */
	public KeyValuePair next() {
		while (pos < text.length()) {
			int end = text.indexOf(';', pos);
			if (end < 0) {
				end = text.length();
			}
			String entry = text.substring(pos, end);
			pos = end + 1;
			if (entry.trim().length() == 0) {
				continue;
			}
			int eq = entry.indexOf('=');
			if (eq < 0) {
				return new KeyValuePair(entry.trim(), "");
			}
			return new KeyValuePair(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
		}
		return null;
	}
}
