package ElroTra;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The results of an Execution, which its tasks write from their threads:
 * the result columns by index (lower-cased name), and, with attribute names
 * in use and dynamic columns off, only the values of those columns.
 */
public class ResultSink extends ResultBuilder {
	private final HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();
	private final Vector<String> values = new Vector<String>();
	private boolean dynamicColumns;
	private boolean useAttributeNames;
	private HashMap attributeNames;

	public ResultSink(RequestContext context, RowWriter target) {
		super(context, target);
	}

	public ResultSink getSettings() {
		return this;
	}

	public void setUseAttributeNames(boolean useAttributeNames) {
		this.useAttributeNames = useAttributeNames;
	}

	public void setAttributeNames(HashMap attributeNames) {
		this.attributeNames = attributeNames;
	}

	public void setDynamicColumns(boolean dynamicColumns) {
		this.dynamicColumns = dynamicColumns;
	}

	public HashMap<String, Integer> getColumnIndexes() {
		return columnIndexes;
	}

	/** The row's values by column index. */
	public List<String> getValues() {
		return values;
	}

	@Override
	public void setValue(String column, String value) {
		if (useAttributeNames && !dynamicColumns && !attributeNames.containsKey(column.toLowerCase()))
			return;
		super.setValue(column, value);
	}
}
