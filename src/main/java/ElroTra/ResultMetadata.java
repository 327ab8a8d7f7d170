package ElroTra;

/**
 * The columns of rows read for writing to a table: sourceColumns as the
 * reader gives them, and columns, the table's column of the same name for
 * each (null where the table has none).
 */
public class ResultMetadata {
	public final ColumnInfo[] columns;
	public final ColumnInfo[] sourceColumns;

	public ResultMetadata(RowReader reader, ExecuteRequest request, SessionContext session, TableMetadata table, boolean ignoreCase) {
		this.sourceColumns = reader == null ? new ColumnInfo[0] : reader.getColumns();
		this.columns = new ColumnInfo[sourceColumns.length];
		for (int i = 0; i < columns.length; i++) {
			ColumnInfo column = table.getColumn(sourceColumns[i].getName());
			if (column != null && (ignoreCase || column.getName().equals(sourceColumns[i].getName())))
				columns[i] = column;
		}
	}
}
