package ElroTra;

/**
 * The output side of a statement: the procedure inputs, the result row it
 * completes, and the variables it sets (as "@affectedrows").
 */
public class ResponseContext {
	private final RowWriter results;
	private final PropertyMap properties;
	private final PropertyMap variables = new PropertyMap();
	private long affectedRows = -1;

	public ResponseContext(RowWriter results, PropertyMap properties) {
		this.results = results;
		this.properties = properties;
	}

	public PropertyMap getProperties() {
		return properties;
	}

	public RowWriter getColumns() {
		return results;
	}

	public void setValue(String column, String value) {
		results.setValue(column, value);
	}

	public void complete() {
		results.commitRow();
	}

	public void setVariable(String name, String value) {
		variables.put(name, value);
	}

	public PropertyMap getVariables() {
		return variables;
	}

	/** Hands the variables set on to the statement's result: @affectedrows, the rows it changed. */
	public void flush() {
		affectedRows = ConfigUtils.intOrDefault(variables.get("@affectedrows"), -1);
	}

	/** The rows the statement changed, or -1 when it is not one that changes rows. */
	public long getAffectedRows() {
		return affectedRows;
	}
}
