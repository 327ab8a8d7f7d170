package ElroTra;

import java.util.List;
import java.util.Map;

/**
 * What an expression is evaluated on: the values of the current row by column name (none for a table-less SELECT).
 */
public class EvaluationContext {
	private Map<String, Object> row;
	// The rows of the group an aggregate is computed over (null outside a grouped SELECT).
	private List<Map<String, Object>> group;

	public EvaluationContext(Map<String, Object> row) {
		this.row = row;
	}

	public EvaluationContext(Map<String, Object> row, List<Map<String, Object>> group) {
		this.row = row;
		this.group = group;
	}

	public List<Map<String, Object>> getGroup() {
		return group;
	}

	/**
	 * The row's value of a column qualified by its table's alias or name: under "qualifier.column" where
	 * the row has it (the rows of a join), else under the column's name.
	 */
	public Object getValue(String qualifier, String column) throws Exception {
		if (qualifier != null && row != null)
			for (Map.Entry<String, Object> entry : row.entrySet())
				if (entry.getKey().equalsIgnoreCase(qualifier + "." + column))
					return entry.getValue();
		return getValue(column);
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
