package ElroTra;

import java.util.Hashtable;

/**
 * What a statement keeps from one page of its result to the next.
 */
public class StateStore {
	private final Hashtable<String, Object> values = new Hashtable<String, Object>();

	public Object get(String name) {
		return values.get(name);
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}
}
