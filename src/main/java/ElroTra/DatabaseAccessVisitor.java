package ElroTra;

import java.util.ArrayList;

/**
 * Takes the database qualifiers off the table references of a statement before the driver runs it.
 * Mode 1 (no database forced) takes any off; mode 3 (a database forced) refuses a table of another database.
 */
class DatabaseAccessVisitor extends NodeVisitor {
	private final int mode;
	private String database;

	DatabaseAccessVisitor(NodeVisitor parent, int mode) {
		super(parent, new ArrayList<Exception>());
		this.mode = mode;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	@Override
	public void visit(QueryRequest statement, MetadataProvider context, Scope scope) throws Exception {
		if (statement instanceof SelectStatement) {
			SelectStatement select = (SelectStatement) statement;
			if (select.getFromTable() != null)
				select.setFrom(unqualified(select.getFromTable()));
		} else if (statement.getTable() != null) {
			statement.setTable(unqualified(statement.getTable()));
		}
	}

	// The table and the tables joined to it, without database qualifiers.
	private FromItem unqualified(FromItem table) throws Exception {
		JoinClause join = table.getJoin();
		// The joined tables are rebuilt first, so every table of the chain is checked and
		// unqualified.
		if (join != null)
			join = new JoinClause(join.getJoinType(), unqualified(join.getRight()), join.getCondition(), join.isNatural(), join.isLateral());
		// The catalog, else the schema, is the database qualifier.
		String qualifier = table.getCatalog() != null ? table.getCatalog() : table.getSchema();
		if (qualifier == null || table.isSubquery()) {
			table.setJoin(join);
			return table;
		}
		// The names compare ignoring case; with no database set, mode 3 refuses every qualified
		// table.
		if (mode == 3 && !qualifier.equalsIgnoreCase(database))
			throw new QueryException(1044, ConfigUtils.format("Access denied to database '{0}'.", qualifier));
		return FromItem.builder(null, null, table.getName()).alias(table.getAlias()).join(join).columns(table.getColumns()).build();
	}
}
