/*
 * Pairs a statement's SQL text with its parsed request and answers questions about it: its type,
 * whether it returns rows, and which databases its tables name.
 */
package ElroTra;

import java.util.Vector;

// A statement to execute: its SQL text and parsed request.
class SqlStatement {
	private final String sql;
	private final QueryRequest request;

	SqlStatement(String sql, QueryRequest request) {
		this.sql = sql;
		this.request = request;
	}

	public static String typeName(StatementType type) {
		return type != null ? type.name() : "STATEMENT";
	}

	public StatementType getType() {
		return getExecuteRequest().getType();
	}

	public String getSql() {
		return sql;
	}

	public QueryRequest getRequest() {
		return request;
	}

	public ExecuteRequest getExecuteRequest() {
		// Builds a new ExecuteRequest on every call; getType builds one just to read the type.
		return new ExecuteRequest(request);
	}

	public boolean returnsRows() {
		return request instanceof QueryStatement || request instanceof ShowStatement || request instanceof DescribeStatement;
	}

	// The databases the statement's tables are qualified with.
	public String[] getDatabaseNames() {
		Vector<String> names = new Vector<String>();
		FromItem table = request instanceof SelectStatement ? ((SelectStatement) request).getFromTable() : request.getTable();
		// Follows the join chain from the first FROM item through each join's right side.
		for (; table != null; table = table.getJoin() != null ? table.getJoin().getRight() : null) {
			// The catalog wins over the schema. Each name is kept once, in order of first
			// appearance, so tables qualified by a, b and a again give a, b.
			String name = table.getCatalog() != null ? table.getCatalog() : table.getSchema();
			if (name != null && !names.contains(name))
				names.add(name);
		}
		return names.toArray(new String[0]);
	}
}
