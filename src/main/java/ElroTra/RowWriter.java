package ElroTra;

import java.util.HashMap;
import java.util.Vector;

/**
 * The rows a statement gives: values are set by column name on the current
 * row, and commitRow() adds it. The columns are those named, in the order
 * they first came.
 */
public class RowWriter {
	private final Vector<String> columns = new Vector<String>();
	private final Vector<HashMap<String, String>> rows = new Vector<HashMap<String, String>>();
	private HashMap<String, String> current = new HashMap<String, String>();

	public void setValue(String column, String value) {
		include(column);
		current.put(column, value);
	}

	public void commitRow() {
		rows.add(current);
		current = new HashMap<String, String>();
	}

	/** The row being filled, on which clear() drops what was set. */
	public RowWriter currentRow() {
		return this;
	}

	public void clear(boolean values) {
		current = new HashMap<String, String>();
	}

	/** Makes the column one of the result's; "*" stands for all the columns given. */
	public void include(String column) {
		if (!column.equals("*") && !columns.contains(column))
			columns.add(column);
	}

	public Vector<String> getColumns() {
		return columns;
	}

	public int getRowCount() {
		return rows.size();
	}

	/** The value of the column in the row, or null. */
	public String getValue(int row, String column) {
		return rows.get(row).get(column);
	}
}
