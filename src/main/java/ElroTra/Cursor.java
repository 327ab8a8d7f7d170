package ElroTra;

import java.util.Vector;

// The result of a statement: its columns (names and java.sql.Types) and rows, or the count of rows changed.
class Cursor implements ResultStream {
	private final String[] names;
	private final int[] types;
	private final Vector<Object[]> rows;
	private final long updateCount;
	// The table the columns are read from, or null.
	String table;
	private int position = -1;

	Cursor(String[] names, int[] types, Vector<Object[]> rows) {
		this.names = names;
		this.types = types;
		this.rows = rows;
		this.updateCount = -1;
	}

	Cursor(long updateCount) {
		this.names = null;
		this.types = null;
		this.rows = null;
		this.updateCount = updateCount;
	}

	// Text columns over rows of strings.
	static Cursor of(String[] names, Vector<Object[]> rows) {
		int[] types = new int[names.length];
		java.util.Arrays.fill(types, java.sql.Types.VARCHAR);
		return new Cursor(names, types, rows);
	}

	public boolean hasRows() {
		return names != null;
	}

	public int getColumnCount() {
		return names.length;
	}

	public String getColumnName(int index) {
		return names[index];
	}

	public int getColumnType(int index) {
		return types[index];
	}

	public boolean next() {
		return ++position < rows.size();
	}

	public Object getObject(int index) {
		return rows.get(position)[index];
	}

	public long getUpdateCount() {
		return updateCount;
	}

	@Override
	public void close() {
		position = rows != null ? rows.size() : 0;
	}
}
