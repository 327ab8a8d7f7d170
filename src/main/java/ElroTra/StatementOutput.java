package ElroTra;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The session's working tables for writes done in batches: the rows to
 * write, each read once by its table name, and the result of each row
 * written (AffectedRows, Success, ErrorStatusCode, ErrorMessage).
 */
public class StatementOutput {
	private final Hashtable<String, RowReader> sources = new Hashtable<String, RowReader>();
	private final Vector<ColumnInfo> columns = new Vector<ColumnInfo>();
	private final ResultRows rows = new ResultRows();

	public StatementOutput() {
		for (String name : new String[] { "AffectedRows", "Success", "ErrorStatusCode", "ErrorMessage" })
			columns.add(new ColumnInfo(name, Types.VARCHAR, false));
	}

	void setSource(String table, RowReader reader) {
		sources.put(table.toLowerCase(), reader);
	}

	/** The rows put under the table named in the SQL text. */
	public RowReader openReader(String sql) throws Exception {
		String table = FromItem.parse(sql).build().getName();
		RowReader reader = sources.remove(table.toLowerCase());
		if (reader == null)
			throw ErrorFactory.newException(0, "No rows to write under the name {0}.", table);
		return reader;
	}

	public Vector<ColumnInfo> getColumns() {
		return columns;
	}

	public ResultRows getRows() {
		return rows;
	}

	/** The results, one row of values in the order of the columns per row written. */
	public static class ResultRows extends Vector<Vector> {
		public void addRow(Vector row) {
			add(row);
		}
	}
}
