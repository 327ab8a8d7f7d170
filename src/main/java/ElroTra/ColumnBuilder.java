package ElroTra;

import java.util.List;

/**
 * Makes the columns of a table from the column definitions found for it.
 */
public class ColumnBuilder {
	public ColumnBuilder(SessionContext session, Object options) {
	}

	public ColumnInfo[] build(String table, List<ColumnInfo> columns, boolean sort) {
		return columns.toArray(new ColumnInfo[columns.size()]);
	}
}
