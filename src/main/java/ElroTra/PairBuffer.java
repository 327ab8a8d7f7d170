package ElroTra;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One row of an item as it is read: its names, values and value markers,
 * side by side. A name with a mapping (DynamoDB path to SQL column) is kept
 * under the column's name.
 */
public class PairBuffer {
	private final Vector<String> names = new Vector<String>();
	private final Vector<String> values = new Vector<String>();
	private final Vector<Integer> types = new Vector<Integer>();
	private Hashtable mappings;

	public void setMappings(Hashtable mappings) {
		this.mappings = mappings;
	}

	public void clear() {
		names.clear();
		values.clear();
		types.clear();
	}

	public void addName(String name) {
		Object mapped = mappings == null || name == null ? null : mappings.get(name);
		names.add(mapped != null ? mapped.toString() : name);
	}

	public void addValue(String value) {
		values.add(value);
	}

	public void addType(int type) {
		types.add(type);
	}

	public Vector<String> getNames() {
		return names;
	}

	public Vector<String> getValues() {
		return values;
	}

	/** Adds the names, values and markers of another row. */
	public void addAll(PairBuffer row) {
		names.addAll(row.names);
		values.addAll(row.values);
		types.addAll(row.types);
	}

	/** A copy that keeps this row when the buffer is cleared for the next. */
	public PairBuffer copy() {
		PairBuffer row = new PairBuffer();
		row.mappings = mappings;
		row.names.addAll(names);
		row.values.addAll(values);
		row.types.addAll(types);
		return row;
	}
}
