package ElroTra;

import java.util.Locale;

// One attribute of the element a ParserEngine read last: its text, read as a number, a flag
// (true, yes, on, 1, or written with no value) or a list of blank-separated values.
public class AttributeEntry {
	private final String text;
	private final boolean bare;

	public AttributeEntry(String text, boolean bare) {
		this.text = text;
		this.bare = bare;
	}

	public String getText() {
		return text;
	}

	public int getIntValue() {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isSet() {
		return bare || text.length() > 0;
	}

	public boolean isFlag() {
		String t = text.trim().toLowerCase(Locale.ROOT);
		return bare || t.equals("true") || t.equals("yes") || t.equals("on") || t.equals("1");
	}

	public int getCount() {
		String t = text.trim();
		return t.isEmpty() ? 0 : t.split("\\s+").length;
	}
}
