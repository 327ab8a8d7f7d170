package ElroTra;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
		// Binds as many values as both lists have: extra parameters are ignored, extra markers
		// keep their values.
		for (int i = 0; i < markers.size() && i < parameters.size(); i++) {
			Object value = parameters.get(i).getValue();
			markers.get(i).setValue(new TypedValue(typeOf(value), value, null), typeOf(value));
		}
		// A built-in database never opens a session.
		if (connectionString == null)
			return selectValues(request, parameters);
		ExecuteRequest executeRequest;
		// The session is shared and opened on first use, so every use of it holds this lock.
		synchronized (this) {
			executeRequest = session().rewrite(statement.getExecuteRequest());
		}
		if (executeRequest.getQuery() instanceof SelectStatement) {
			SelectStatement select = (SelectStatement) executeRequest.getQuery();
			// With no FROM the rewritten SELECT is answered here, never by the driver.
			if (select.getFromTable() == null) {
				// the items keep the labels they are written with, before the rules folded them, and a marker its bound value
				for (int i = 0; i < select.getAttributes().size() && request.getAttributes().size() == select.getAttributes().size(); i++) {
					if (request.getAttributes().get(i).getParameter() != null)
						select.getAttributes().set(i, request.getAttributes().get(i));
					select.getAttributes().get(i).setAlias(label(request.getAttributes().get(i)));
				}
				return selectValues(select, parameters);
			}
			// Sub-queries become literal values first, so the driver, or the computing here, gets
			// only values.
			runSubqueries(select.getWhere());
			if (computed(select)) {
				Rows result = query(select);
				// the labels of the items as the statement writes them, before the rules rewrote them
				String[] labels = new String[result.columns.size()];
				// The written labels are used only when the item counts match; a literal item,
				// such as *, keeps the result's label.
				for (int i = 0; i < labels.length; i++)
					labels[i] = request.getAttributes().size() == labels.length && !(request.getAttributes().get(i) instanceof LiteralValue)
							? label(request.getAttributes().get(i)) : result.columns.get(i)[1];
				Cursor cursor = Cursor.of(labels, result.values);
				// Only a single plain table names the cursor's table; joins and derived tables
				// give none.
				cursor.table = select.getFromTable().isDerivedTable() || select.getFromTable().hasJoins() ? null : select.getFromTable().getName();
				return cursor;
			}
		}
		RequestContext context;
		synchronized (this) {
			context = session().run(executeRequest);
		}
		RowWriter results = context.getResults();
		// A statement with no columns that returns no rows gives its update count, a negative
		// count reported as 0.
		if (results.getColumns().size() == 0 && !statement.returnsRows())
			return new Cursor(Math.max(context.getResponse().getAffectedRows(), 0));
		String[] names = results.getColumns().toArray(new String[0]);
		// sys_tables is left out: it has no description to name columns by.
		if (names.length == 0 && statement.getExecuteRequest().getTable() != null && !"sys_tables".equalsIgnoreCase(statement.getExecuteRequest().getTable().getName())) {
			// No rows named the columns: a SELECT still has those of its table.
			Cursor columns = describe(statement.getExecuteRequest().getTable().getName());
			Vector<String> fields = new Vector<String>();
			while (columns.next())
				fields.add((String) columns.getObject(0));
			names = fields.toArray(names);
		}
		Vector<Object[]> rows = new Vector<Object[]>();
		// Each row's values are read by column name, in the order of names.
		for (int i = 0; i < results.getRowCount(); i++) {
			Object[] row = new Object[names.length];
			for (int j = 0; j < names.length; j++)
				row[j] = results.getValue(i, names[j]);
			rows.add(row);
		}
		Cursor cursor = Cursor.of(names, rows);
		cursor.table = request.getTable() != null ? request.getTable().getName() : null;
		return cursor;
	}

	// Whether the SELECT asks more than StatementExecutor sends in one request (one table's columns under its
	// WHERE, or the item count DescribeTable gives): then it is computed here over the rows of its tables.
	private static boolean computed(SelectStatement select) {
		ObjectList<AttributeRef> items = select.getAttributes();
		// Any of these clauses needs the rows here.
		if (select.getFromTable().isDerivedTable() || select.getFromTable().hasJoins() || select.isDistinct() || select.getGroupBy().size() > 0
				|| select.getHaving() != null || select.hasOrderBy() || select.getRowLimit() != null || select.getRowOffset() != null
				|| select.getTopClause() != null)
			return true;
		// A lone COUNT over a literal, such as COUNT(*), is sent to the driver unless a WHERE
		// restricts it.
		if (items.size() == 1 && SelectAnalyzer.isAggregate(items.get(0)) && "COUNT".equalsIgnoreCase(items.get(0).getName())
				&& ((FunctionCall) items.get(0)).getArguments().get(0) instanceof LiteralValue)
			return select.getWhere() != null;
		// An alias, or any item other than a plain column or a document() call, is computed here.
		for (AttributeRef item : items)
			if (item.hasAlias() || !(item instanceof AttributeOperand) && !(item instanceof FunctionCall && "document".equalsIgnoreCase(item.getName())))
				return true;
		return false;
	}

	// Rows computed here: their columns (the qualifier, the alias or name of their table, and the name) and values.
	private static class Rows {
		final Vector<String[]> columns = new Vector<String[]>();
		final Vector<Object[]> values = new Vector<Object[]>();
	}

	// A SELECT over the rows the driver reads: each FROM item's rows (a lone table's under the WHERE, a derived table's
	// computed in turn), joined on their ON conditions and kept where the WHERE holds; then its groups with their
	// aggregates and HAVING, its select items, DISTINCT, ORDER BY, OFFSET and LIMIT or TOP.
	private Rows query(SelectStatement select) throws Exception {
		runSubqueries(select.getWhere());
		FromItem from = select.getFromTable();
		// A lone table's WHERE goes into its read, so its rows are not filtered again below;
		// joined and derived rows are filtered after the joins.
		boolean pushed = !from.isDerivedTable() && !from.hasJoins();
		Rows rows = read(from, pushed ? select.getWhere() : null);
		// The right side is read without a condition; the ON condition picks the pairs.
		for (JoinClause join : select.getClauses())
			rows = join(rows, read(join.getRight(), null), join);
		Vector<Map<String, Object>> maps = new Vector<Map<String, Object>>();
		for (Object[] row : rows.values) {
			Map<String, Object> values = valuesOf(rows.columns, row);
			if (pushed || select.getWhere() == null || Boolean.TRUE.equals(ExpressionEvaluator.evaluate(select.getWhere(), values)))
				maps.add(values);
		}
		boolean grouped = select.isAggregate() || select.getHaving() != null;
		// Groups keep the order their first row was seen in, which is the output order without
		// ORDER BY.
		LinkedHashMap<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<List<Object>, List<Map<String, Object>>>();
		// Aggregates with no GROUP BY make one group even over no rows, so the result still has
		// one row.
		if (grouped && select.getGroupBy().size() == 0)
			groups.put(new Vector<Object>(), new Vector<Map<String, Object>>());
		for (int n = 0; grouped && n < maps.size(); n++) {
			Vector<Object> key = new Vector<Object>();
			// Keys compare by their text, so an Integer 1 and a BigDecimal 1 share a group, and
			// all NULLs form one.
			for (Condition expression : select.getGroupBy())
				key.add(String.valueOf(ExpressionEvaluator.evaluate(byPosition(expression, select.getAttributes()), maps.get(n))));
			groups.computeIfAbsent(key, k -> new Vector<Map<String, Object>>()).add(maps.get(n));
		}
		Vector<AttributeRef> items = new Vector<AttributeRef>();
		Rows result = new Rows();
		for (AttributeRef item : select.getAttributes()) {
			if (item instanceof LiteralValue && "*".equals(item.getName())) {
				// *, or table.*: each column of the rows (of that table)
				for (String[] column : rows.columns)
					if (item.getTable() == null || ConfigUtils.equalsIgnoreCase(column[0], item.getTable().getAlias() != null ? item.getTable().getAlias() : item.getTable().getName())) {
						// Each column is referenced by its own qualifier, so columns of one name
						// in two tables stay apart.
						items.add(new AttributeOperand(new FromItem(null, null, column[0], null), column[1]));
						result.columns.add(new String[] { null, column[1] });
					}
				continue;
			}
			items.add(item);
			result.columns.add(new String[] { null, label(item) });
		}
		Vector<List<Map<String, Object>>> contexts = new Vector<List<Map<String, Object>>>(groups.values());
		Vector<Object[]> keys = new Vector<Object[]>();
		HashSet<List<Object>> seen = new HashSet<List<Object>>();
		for (int n = 0; n < (grouped ? contexts.size() : maps.size()); n++) {
			List<Map<String, Object>> group = grouped ? contexts.get(n) : null;
			// An empty group is evaluated over a row whose columns are all NULL.
			Map<String, Object> row = !grouped ? maps.get(n) : group.isEmpty() ? valuesOf(rows.columns, new Object[rows.columns.size()]) : group.get(0);
			Object[] value = new Object[items.size()];
			for (int i = 0; i < value.length; i++)
				value[i] = ExpressionEvaluator.evaluate(items.get(i), row, group);
			// the labels of the items are names that HAVING and ORDER BY may use
			for (int i = 0; i < value.length; i++)
				row.put(result.columns.get(i)[1], value[i]);
			// HAVING is checked before DISTINCT, so a row HAVING drops never hides a later equal
			// one; DISTINCT compares the item values element by element.
			if (select.getHaving() != null && !Boolean.TRUE.equals(ExpressionEvaluator.evaluate(select.getHaving(), row, group))
					|| select.isDistinct() && !seen.add(Arrays.asList(value)))
				continue;
			// ORDER BY sees the item labels too, and a position counts the items after * has been
			// expanded.
			Object[] key = new Object[select.getOrderBy().size()];
			for (int i = 0; i < key.length; i++)
				key[i] = ExpressionEvaluator.evaluate(byPosition(select.getOrderBy().get(i).getExpression(), items), row, group);
			result.values.add(value);
			keys.add(key);
		}
		Integer[] order = new Integer[keys.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Sorting indexes keeps each row with its key; the sort of objects is stable, so equal
		// keys keep their order. NULL sorts first, or last with DESC.
		Arrays.sort(order, (a, b) -> {
			for (int i = 0; i < select.getOrderBy().size(); i++) {
				Object x = keys.get(a)[i], y = keys.get(b)[i];
				int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : ExpressionEvaluator.order(x, y);
				if (c != 0)
					return "DESC".equalsIgnoreCase(select.getOrderBy().get(i).getSortOrder()) ? -c : c;
			}
			return 0;
		});
		// Example: 10 rows, OFFSET 3 LIMIT 5 give the sorted rows at indexes 3 to 7; LIMIT wins
		// over TOP, and an offset past the end gives none.
		int offset = select.getRowOffset() == null ? 0 : count(select.getRowOffset());
		Condition limit = select.getRowLimit() != null ? select.getRowLimit() : select.getTopClause();
		int end = limit == null ? order.length : Math.min(order.length, offset + count(limit));
		Vector<Object[]> values = new Vector<Object[]>();
		for (int i = offset; i < end; i++)
			values.add(result.values.get(order[i]));
		result.values.clear();
		result.values.addAll(values);
		return result;
	}

	// An integer in ORDER BY or GROUP BY stands for the select item at that position.
	private static Condition byPosition(Condition expression, List<? extends Condition> items) {
		// Positions are 1-based: ORDER BY 2 is the second item.
		if (expression instanceof LiteralOperand && expression.getValue().getType() == ValueType.NUMBER)
			return items.get(Integer.parseInt(expression.getValue().asString(null)) - 1);
		return expression;
	}

	private static String label(AttributeRef item) {
		// The alias, else a column's name, else the expression's text.
		return item.hasAlias() ? item.getAlias() : item instanceof AttributeOperand ? item.getName() : item.toString();
	}

	private static int count(Condition value) throws Exception {
		// Evaluated with no row, so only a constant serves; a fraction is cut off, 2.9 giving 2.
		return new BigDecimal(String.valueOf(ExpressionEvaluator.evaluate(value, null))).intValue();
	}

	// The rows of a FROM item: a table's as the driver reads them under the condition, a derived table's computed.
	private Rows read(FromItem item, ConditionExpression where) throws Exception {
		// Columns are qualified by the alias, else the table name.
		String qualifier = item.getAlias() != null ? item.getAlias() : item.getName();
		Rows rows = new Rows();
		if (item.isDerivedTable()) {
			// A derived table is computed in turn, its columns requalified by its own alias.
			Rows derived = query(item.getQuery());
			for (String[] column : derived.columns)
				rows.columns.add(new String[] { qualifier, column[1] });
			rows.values.addAll(derived.values);
			return rows;
		}
		SelectStatement all = new SelectStatement();
		all.getAttributes().add(new LiteralValue());
		// Only this table is read; its joins are read and joined separately.
		all.setFrom(FromItem.builder(item).join(null).build());
		all.setWhere(where);
		RowWriter results;
		LinkedHashMap<String, Integer> types = new LinkedHashMap<String, Integer>();
		// Both driver calls share the session lock.
		synchronized (this) {
			results = session().execute(new ExecuteRequest(all)).getResults();
			// the table list has no description
			for (ColumnInfo column : "sys_tables".equalsIgnoreCase(item.getName()) ? new ColumnInfo[0]
					: session.getTableMetadata(session.getCatalog(), session.getSchema(), item.getName()).getColumns())
				types.put(column.getName(), column.getType());
		}
		// no rows named the columns: the table still has those it describes
		for (String name : results.getColumns().isEmpty() ? types.keySet() : results.getColumns())
			rows.columns.add(new String[] { qualifier, name });
		for (int i = 0; i < results.getRowCount(); i++) {
			Object[] row = new Object[rows.columns.size()];
			for (int j = 0; j < row.length; j++) {
				// DynamoDB's numbers come as text: a value that reads as a number is one, unless its column is described as text
				String text = results.getValue(i, rows.columns.get(j)[1]);
				Integer type = types.get(rows.columns.get(j)[1]);
				// Example: "-12.50" becomes BigDecimal -12.50; "1e5", "+1" and ".5" stay text.
				row[j] = text != null && (type == null || type == Types.DOUBLE || type == Types.INTEGER || type == Types.BIGINT || type == Types.DECIMAL)
						&& text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : text;
			}
			rows.values.add(row);
		}
		return rows;
	}

	// The pairs of rows of the two sides for which the ON condition holds; with LEFT, a left row that no right row
	// matches, with NULLs.
	private static Rows join(Rows left, Rows right, JoinClause join) throws Exception {
		Rows rows = new Rows();
		rows.columns.addAll(left.columns);
		rows.columns.addAll(right.columns);
		// Every left row is tried against every right row; with no condition every pair is kept.
		for (Object[] l : left.values) {
			boolean matched = false;
			for (Object[] r : right.values) {
				Object[] row = Arrays.copyOf(l, rows.columns.size());
				System.arraycopy(r, 0, row, l.length, r.length);
				if (join.getCondition() == null || Boolean.TRUE.equals(ExpressionEvaluator.evaluate(join.getCondition(), valuesOf(rows.columns, row)))) {
					rows.values.add(row);
					matched = true;
				}
			}
			// An unmatched LEFT row is padded with NULLs by the copy.
			if (!matched && join.getJoinType() == JoinType.LEFT)
				rows.values.add(Arrays.copyOf(l, rows.columns.size()));
		}
		return rows;
	}

	// The values of a row by "qualifier.name" and by name (the first column of that name); a column that no row
	// has is NULL.
	private static Map<String, Object> valuesOf(Vector<String[]> columns, Object[] row) {
		// Names match whatever their case.
		TreeMap<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER) {
			@Override
			public boolean containsKey(Object key) {
				// Every name counts as present, so an unknown column reads as NULL rather than
				// failing.
				return true;
			}
		};
		// Filled from the last column back, so for a shared name the first column's value is left:
		// of a.id and b.id, "id" is a.id.
		for (int i = columns.size() - 1; i >= 0; i--) {
			values.put(columns.get(i)[0] + "." + columns.get(i)[1], row[i]);
			values.put(columns.get(i)[1], row[i]);
		}
		return values;
	}

	// Runs each sub-query of the condition first: with IN the values of its first column become the list; with
	// another operator the value of its first row is compared (NULL when it has none).
	private void runSubqueries(Condition condition) throws Exception {
		if (condition instanceof BinaryCondition) {
			runSubqueries(((BinaryCondition) condition).getLeft());
			runSubqueries(((BinaryCondition) condition).getRight());
		} else if (condition instanceof NegatedCondition) {
			runSubqueries(((NegatedCondition) condition).getOperand());
		} else if (condition instanceof ComparisonCondition && ((ComparisonCondition) condition).getRight() instanceof FunctionCall
				&& ((FunctionCall) ((ComparisonCondition) condition).getRight()).getSubquery() instanceof SelectStatement) {
			ObjectList<Condition> list = new ObjectList<Condition>();
			// Only the first column of each row is used.
			for (Object[] row : query((SelectStatement) ((FunctionCall) ((ComparisonCondition) condition).getRight()).getSubquery()).values)
				list.add(new LiteralOperand(new TypedValue(typeOf(row[0]), row[0], null)));
			// The condition is changed in place, so a second pass over it finds no sub-query and
			// runs nothing.
			ComparisonOperator operator = ((ComparisonCondition) condition).getOperator();
			((ComparisonCondition) condition).setRight(operator == ComparisonOperator.IN || operator == ComparisonOperator.NOT_IN ? new ValueList(list)
					: list.isEmpty() ? new LiteralOperand(TypedValue.nullValue()) : list.get(0));
		}
	}

	private SessionContext session() {
		// Callers hold this object's lock; the session opens on first use from the parsed
		// connection string.
		if (session == null)
			session = new SessionContext(ConnectionStringParser.parse(connectionString));
		return session;
	}

	// DESCRIBE: the table's columns as the driver describes them (Field, Type, Null, Key, Default, Extra).
	public synchronized Cursor describe(String table) throws Exception {
		Vector<Object[]> rows = new Vector<Object[]>();
		// A built-in database has no tables, so DESCRIBE fails as for a missing table.
		if (connectionString == null)
			throw new QueryException(1146, ConfigUtils.format("Table '{0}.{1}' doesn't exist", name, table));
		// JDBCType.valueOf throws on a type code it does not know; Default is always null and
		// Extra empty.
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
			// A ListValue item is answered by its operand.
			Condition expression = item instanceof ListValue ? item.getOperand() : item;
			names[i] = item.hasAlias() ? item.getAlias() : expression.toString();
			if (expression instanceof ParameterMarker) {
				// A marker's value is found by its position among the statement's markers.
				row[i] = parameters.get(request.getParameters().indexOf(expression)).getValue();
				types[i] = typeOf(row[i]);
			} else if (expression.isConstant() && expression.getValue() != null) {
				// Constants are given as text, typed VARCHAR; a NULL constant stays null.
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

	/**
	 * Null and any unlisted class map to VARCHAR.
	 */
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
