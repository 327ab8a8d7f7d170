package ElroTra;

import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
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
	private String rootPath;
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

	/** A child table's list path and separator ("Lines."): its rows are the list's elements. */
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public HashMap<String, Integer> getColumnIndexes() {
		return columnIndexes;
	}

	/** The row's values by column index. */
	public List<String> getValues() {
		return values;
	}

	/**
	 * Adds the current row; with dynamic columns (the parallel Scan, which reads every item of the table)
	 * or as an element of a child table only when the statement's WHERE holds for it.
	 */
	@Override
	public void commitRow() {
		Object request = getObject("query");
		if ((dynamicColumns || rootPath != null) && request instanceof ExecuteRequest && ((ExecuteRequest) request).getQuery().getCondition() != null
				&& !"true".equals(rowValues().get("@isschema"))) {
			// an attribute the item lacks is NULL
			TreeMap<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER) {
				@Override
				public boolean containsKey(Object key) {
					return true;
				}

				// an element column is also named as in the element (sku for Lines.sku)
				@Override
				public Object get(Object key) {
					return super.containsKey(key) || rootPath == null ? super.get(key) : super.get(rootPath + key);
				}
			};
			row.putAll(rowValues());
			try {
				if (!Boolean.TRUE.equals(ExpressionEvaluator.evaluate(((ExecuteRequest) request).getQuery().getCondition(), row))) {
					clear(true);
					return;
				}
			} catch (Exception e) {
				throw DriverExceptions.wrap(e);
			}
		}
		super.commitRow();
	}

	@Override
	public void setValue(String column, String value) {
		if (useAttributeNames && !dynamicColumns && !attributeNames.containsKey(column.toLowerCase()))
			return;
		super.setValue(column, value);
	}
}
