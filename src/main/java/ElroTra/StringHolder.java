/*
 * Holds a string that is never null: setValue stores an empty string in place of null, clear
 * empties it, and both return 0.
 */
package ElroTra;

public class StringHolder {
	private String value = "";

	public int length() {
		return value.length();
	}

	public int clear() {
		value = "";
		return 0;
	}

	public String getValue() {
		return value;
	}

	public int setValue(String value) {
		this.value = value != null ? value : "";
		return 0;
	}
}
