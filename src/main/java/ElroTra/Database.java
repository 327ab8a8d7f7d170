package ElroTra;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

// A database of the catalog: a name and the driver's connection string (null for the built-in ones,
// which have no tables and answer SELECTs of values themselves). The others run statements on the driver.
class Database {
	private final String name;
	private final String connectionString;
	// The driver's session on the connection string, opened by the first statement.
	private SessionContext session;

	Database(String name, String connectionString) {
		this.name = name;
		this.connectionString = connectionString;
	}

	public String getName() {
		return name;
	}

	public String getConnectionString() {
		return connectionString;
	}

	// Runs the statement with the parameter values bound to its markers in order.
	public Cursor execute(SqlStatement statement, ParameterList parameters) throws Exception {
		QueryRequest request = statement.getRequest();
		ObjectList<ParameterMarker> markers = request.getParameters();
		for (int i = 0; i < markers.size() && i < parameters.size(); i++) {
			Object value = parameters.get(i).getValue();
			markers.get(i).setValue(new TypedValue(typeOf(value), value, null), typeOf(value));
		}
		if (connectionString == null)
			return selectValues(request, parameters);
		// Select items that call the SQL functions are computed below on the rows of all the columns.
		ObjectList<AttributeRef> items = request instanceof SelectStatement && callsFunctions(request.getAttributes()) ? request.getAttributes() : null;
		ExecuteRequest executeRequest = statement.getExecuteRequest();
		if (items != null) {
			SelectStatement all = (SelectStatement) request.clone();
			all.setAttributes(new ObjectList<AttributeRef>());
			all.getAttributes().add(new LiteralValue());
			executeRequest = new ExecuteRequest(all);
		}
		RequestContext context;
		synchronized (this) {
			context = session().execute(executeRequest);
		}
		RowWriter results = context.getResults();
		if (results.getColumns().size() == 0 && !statement.returnsRows())
			return new Cursor(Math.max(context.getResponse().getAffectedRows(), 0));
		String[] names = results.getColumns().toArray(new String[0]);
		if (names.length == 0 && statement.getExecuteRequest().getTable() != null) {
			// No rows named the columns: a SELECT still has those of its table.
			Cursor columns = describe(statement.getExecuteRequest().getTable().getName());
			Vector<String> fields = new Vector<String>();
			while (columns.next())
				fields.add((String) columns.getObject(0));
			names = fields.toArray(names);
		}
		Vector<Object[]> rows = new Vector<Object[]>();
		for (int i = 0; i < results.getRowCount(); i++) {
			Object[] row = new Object[names.length];
			for (int j = 0; j < names.length; j++)
				row[j] = results.getValue(i, names[j]);
			rows.add(row);
		}
		Cursor cursor = items != null ? compute(items, names, rows) : Cursor.of(names, rows);
		cursor.table = request.getTable() != null ? request.getTable().getName() : null;
		return cursor;
	}

	private static boolean callsFunctions(ObjectList<AttributeRef> items) {
		for (AttributeRef item : items) {
			Condition expression = item instanceof ListValue ? item.getOperand() : item;
			if (expression instanceof QueryBlock
					&& (FunctionRegistry.get(((QueryBlock) expression).getName()) != null || FunctionRegistry.rewriteFor((QueryBlock) expression) != null))
				return true;
		}
		return false;
	}

	// The select items computed on each row of the columns.
	private static Cursor compute(ObjectList<AttributeRef> items, String[] columns, Vector<Object[]> rows) throws Exception {
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			AttributeRef item = items.get(i);
			names[i] = item.hasAlias() ? item.getAlias() : item instanceof AttributeOperand ? item.getName() : item.toString();
		}
		Vector<Object[]> values = new Vector<Object[]>();
		for (Object[] row : rows) {
			HashMap<String, Object> columnValues = new HashMap<String, Object>();
			for (int j = 0; j < columns.length; j++)
				columnValues.put(columns[j], row[j]);
			Object[] value = new Object[names.length];
			for (int i = 0; i < names.length; i++)
				value[i] = ExpressionEvaluator.evaluate(items.get(i), columnValues);
			values.add(value);
		}
		return Cursor.of(names, values);
	}

	private SessionContext session() {
		if (session == null)
			session = new SessionContext(ConnectionStringParser.parse(connectionString));
		return session;
	}

	// DESCRIBE: the table's columns as the driver describes them (Field, Type, Null, Key, Default, Extra).
	public synchronized Cursor describe(String table) throws Exception {
		Vector<Object[]> rows = new Vector<Object[]>();
		if (connectionString == null)
			throw new QueryException(1146, ConfigUtils.format("Table '{0}.{1}' doesn't exist", name, table));
		for (ColumnInfo column : session().getTableMetadata(session.getCatalog(), session.getSchema(), table).getColumns())
			rows.add(new Object[] { column.getName(), java.sql.JDBCType.valueOf(column.getType()).getName().toLowerCase(), column.isNotNullable() ? "NO" : "YES", column.isKey() ? "PRI" : "", null, "" });
		return Cursor.of(new String[] { "Field", "Type", "Null", "Key", "Default", "Extra" }, rows);
	}

	private Cursor selectValues(QueryRequest request, ParameterList parameters) throws Exception {
		if (!(request instanceof SelectStatement) || ((SelectStatement) request).getFromTable() != null)
			throw new QueryException(1146, ConfigUtils.format("The database {0} has no tables.", name));
		ObjectList<AttributeRef> items = request.getAttributes();
		String[] names = new String[items.size()];
		int[] types = new int[names.length];
		Object[] row = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			AttributeRef item = items.get(i);
			Condition expression = item instanceof ListValue ? item.getOperand() : item;
			names[i] = item.hasAlias() ? item.getAlias() : expression.toString();
			if (expression instanceof ParameterMarker) {
				row[i] = parameters.get(request.getParameters().indexOf(expression)).getValue();
				types[i] = typeOf(row[i]);
			} else if (expression.isConstant() && expression.getValue() != null) {
				row[i] = expression.getValue().isNull() ? null : expression.getValue().asString(null);
				types[i] = Types.VARCHAR;
			} else {
				throw new QueryException(1054, ConfigUtils.format("Unknown column '{0}' in 'field list'", names[i]));
			}
		}
		Vector<Object[]> rows = new Vector<Object[]>();
		rows.add(row);
		return new Cursor(names, types, rows);
	}

	static int typeOf(Object value) {
		if (value instanceof Long)
			return Types.BIGINT;
		if (value instanceof Integer)
			return Types.INTEGER;
		if (value instanceof Float)
			return Types.REAL;
		if (value instanceof Double)
			return Types.DOUBLE;
		if (value instanceof BigDecimal)
			return Types.DECIMAL;
		if (value instanceof byte[])
			return Types.VARBINARY;
		if (value instanceof java.sql.Timestamp)
			return Types.TIMESTAMP;
		if (value instanceof java.sql.Date)
			return Types.DATE;
		if (value instanceof java.sql.Time)
			return Types.TIME;
		return Types.VARCHAR;
	}
}
