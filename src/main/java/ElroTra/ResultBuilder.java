package ElroTra;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes rows into a statement's results from any thread, each thread
 * filling its own current row. A row marked @isschema describes a column
 * of the result (ColumnName, SystemDataType, IsKey, other:*): the column
 * is made one of the result's when the statement selects it.
 */
public class ResultBuilder extends RowWriter {
	private final RequestContext context;
	private final RowWriter target;
	/**
	 * Each thread has its own row, so threads filling rows at once do not mix their values.
	 */
	private final ThreadLocal<LinkedHashMap<String, String>> row = new ThreadLocal<LinkedHashMap<String, String>>();

	public ResultBuilder(RequestContext context, RowWriter target) {
		this.context = context;
		this.target = target;
	}

	/** "connection": the session; "query": the statement. */
	public Object getObject(String name) {
		return context.get(name);
	}

	/**
	 * Creates the thread's row on first use; it lasts until commitRow or clear.
	 */
	private LinkedHashMap<String, String> values() {
		if (row.get() == null)
			row.set(new LinkedHashMap<String, String>());
		return row.get();
	}

	@Override
	public void setValue(String column, String value) {
		values().put(column, value);
	}

	@Override
	public void commitRow() {
		// The row is detached before the lock, so this thread's next setValue starts a new row
		// even if the commit throws.
		LinkedHashMap<String, String> values = values();
		row.set(null);
		// One lock on target keeps rows from different threads from interleaving and makes the
		// first-row column setup happen once.
		synchronized (target) {
			// Before any row reaches an empty result, the selected columns are included so they
			// lead in select order.
			if (target.getColumns().isEmpty())
				includeSelected();
			// A schema row only adds its column to the result and is never written as data.
			if ("true".equals(values.get("@isschema"))) {
				String column = selectedName(values.get("ColumnName"));
				if (!"true".equals(values.get("IsPseudoColumn")) && column != null)
					target.include(column);
				return;
			}
			for (Map.Entry<String, String> value : values.entrySet()) {
				// Columns the statement does not select are dropped; selected ones take the select
				// item's spelling.
				String column = selectedName(value.getKey());
				if (column != null)
					target.setValue(column, value.getValue());
			}
			target.commitRow();
		}
	}

	/** Makes the columns the statement names in its select list the first of the result, in their order. */
	private void includeSelected() {
		Object request = context.get("query");
		if (request instanceof ExecuteRequest)
			for (AttributeRef item : ((ExecuteRequest) request).getQuery().getAttributes())
				if (item instanceof AttributeOperand && !(item instanceof LiteralValue))
					target.include(item.getName());
	}

	/**
	 * The name under which the statement selects the column: its own with "*",
	 * else the select item's (which may differ in case), else null.
	 */
	private String selectedName(String column) {
		Object request = context.get("query");
		// Without a statement in the context, every column is kept under its own name.
		if (!(request instanceof ExecuteRequest))
			return column;
		for (AttributeRef item : ((ExecuteRequest) request).getQuery().getAttributes()) {
			// A "*", an unnamed item or a document() call keeps the column's own name only if it
			// comes before an item that matches the column. In "SELECT *, id" the column "ID"
			// stays "ID".
			if (item.getName() == null || item.getName().equals("*")
					|| item instanceof FunctionCall && ConfigUtils.equalsIgnoreCase(item.getName(), "document"))
				return column;
			// Example: with "SELECT id", a column "ID" comes back as "id" and a column "name" as
			// null, so it is dropped.
			if (item.getName().equalsIgnoreCase(column))
				return item.getName();
		}
		return null;
	}

	@Override
	public RowWriter currentRow() {
		return this;
	}

	@Override
	public void clear(boolean values) {
		// The argument is ignored; only the calling thread's row is dropped.
		row.set(null);
	}

	public ResultBuilder getCurrentRow() {
		return this;
	}

	/** Starts the current row afresh. */
	public void setActive(boolean active) {
		// setActive(false) does nothing.
		if (active)
			clear(true);
	}

	/** The column the current row describes, with its values as properties. */
	public ColumnInfo buildColumn() {
		// Reads the current row without ending it. A missing IsKey counts as not a key.
		LinkedHashMap<String, String> values = values();
		return new ColumnInfo(values.get("ColumnName"), DataTypes.typeCode(values.get("SystemDataType")),
				"true".equals(values.get("IsKey")));
	}

	/** The values set on the current row. */
	Map<String, String> rowValues() {
		return values();
	}
}
