package ElroTra;

import java.util.Map;

/**
 * What an expression is evaluated on: the values of the current row by column name (none for a table-less SELECT).
 */
public class EvaluationContext {
	private Map<String, Object> row;

	public EvaluationContext(Map<String, Object> row) {
		this.row = row;
	}

	/**
	 * The row's value of a column, its name matched without case.
	 */
	public Object getValue(String column) throws Exception {
		if (row != null) {
			if (row.containsKey(column))
				return row.get(column);
			for (Map.Entry<String, Object> entry : row.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(column))
					return entry.getValue();
			}
		}
		throw ErrorFactory.create("Function", ErrorFactory.localize("Unknown column '{0}'."), column);
	}
}
