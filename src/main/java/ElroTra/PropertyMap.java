package ElroTra;

import java.util.Hashtable;

/**
 * The input values of a procedure, by name without regard to case.
 */
public class PropertyMap {
	private final Hashtable<String, String> values = new Hashtable<String, String>();

	public void put(String name, String value) {
		if (value != null)
			values.put(name.toLowerCase(), value);
	}

	public String get(String name) {
		return values.get(name.toLowerCase());
	}
}
