package ElroTra;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Reads rows of text values, one after another, by column index.
 */
public class RowReader {
	private final ColumnInfo[] columns;
	private final Vector<String[]> rows;
	private int position = -1;

	public RowReader(ColumnInfo[] columns, Vector<String[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public ColumnInfo[] getColumns() {
		return columns;
	}

	public boolean next() {
		return ++position < rows.size();
	}

	public int getRowCount() {
		return rows.size();
	}

	/** Whether the column of the current row holds a value (not NULL). */
	public boolean hasString(int column) {
		return rows.get(position)[column] != null;
	}

	public String getString(int column) {
		return rows.get(position)[column];
	}

	/** Copies the value's UTF-8 bytes into the buffer; the count copied, 0 for NULL. */
	public int readBytes(int column, byte[] buffer, int offset, int length) {
		if (!hasString(column))
			return 0;
		byte[] bytes = getString(column).getBytes(StandardCharsets.UTF_8);
		int size = Math.min(bytes.length, length);
		System.arraycopy(bytes, 0, buffer, offset, size);
		return size;
	}
}
