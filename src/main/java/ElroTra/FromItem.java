package ElroTra;

import java.util.Objects;

/**
 * FROM item: a table [catalog.][schema.]name or a derived table (query), with an alias, and the join link
 * to the next FROM item.
 */
public class FromItem implements Cloneable, PathSegment {
	private String catalog;
	private String schema;
	private String name;
	private String alias;
	private QueryStatement source;
	private JoinClause join;
	private ObjectList columns;

	public FromItem(String catalog, String schema, String name, String alias) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.alias = alias;
	}

	/**
	 * A derived table has no catalog, schema or name, so getPath returns "".
	 */
	public FromItem(QueryStatement source, String alias) {
		this.source = source;
		this.alias = alias;
	}

	/**
	 * A builder of the table of the given name.
	 */
	public static Builder fromTable(String name) {
		return new Builder(new FromItem(null, null, name, null));
	}

	/**
	 * A builder of the table [catalog.][schema.]name.
	 */
	public static Builder builder(String catalog, String schema, String name) {
		return new Builder(new FromItem(catalog, schema, name, null));
	}

	/**
	 * A builder of a copy of the item (sharing its parts).
	 */
	public static Builder builder(FromItem item) {
		// The copy shares join and columns with the item, unlike clone, which copies them deeply.
		FromItem copy = item.source != null ? new FromItem(item.source, item.alias)
				: new FromItem(item.catalog, item.schema, item.name, item.alias);
		copy.join = item.join;
		copy.columns = item.columns;
		return new Builder(copy);
	}

	/**
	 * A builder of the derived table over the query.
	 */
	public static Builder of(QueryStatement source) {
		return new Builder(new FromItem(source, null));
	}

	/**
	 * A builder of the table reference written in the text, for example "schema"."table".
	 */
	public static Builder parse(String text) throws Exception {
		SqlParser parser = new SqlParser(text);
		TableReference reference = new TableReference(parser);
		reference.advance();
		return new Builder(reference.getTable());
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	/**
	 * The dotted name of the table with its catalog and schema.
	 */
	public String getPath() {
		StringBuilder path = new StringBuilder();
		// Null parts are skipped: (null, "s", "t") gives "s.t".
		for (String part : new String[] { catalog, schema, name }) {
			if (part != null)
				path.append(path.length() > 0 ? "." : "").append(part);
		}
		return path.toString();
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * The query of a derived table.
	 */
	public QueryStatement getSource() {
		return source;
	}

	/**
	 * The query of a derived table that is one SELECT block.
	 */
	public SelectStatement getQuery() {
		return source instanceof SelectStatement ? (SelectStatement) source : null;
	}

	/**
	 * The key name of a table of documents; the tables here are keyed by their key columns.
	 */
	public String getKeyName() {
		return null;
	}

	/**
	 * True for every named table and false for a derived table.
	 */
	public boolean isKeyed() {
		return source == null;
	}

	public boolean isSubquery() {
		return source != null;
	}

	public boolean isDerivedTable() {
		return source != null;
	}

	public boolean isTableFunction() {
		return false;
	}

	public JoinClause getJoin() {
		return join;
	}

	public JoinClause getJoinClause() {
		return join;
	}

	public void setJoin(JoinClause join) {
		this.join = join;
	}

	public boolean hasJoins() {
		return join != null;
	}

	public ObjectList getColumns() {
		return columns;
	}

	public void setColumns(ObjectList columns) {
		this.columns = columns;
	}

	/**
	 * Writes the item and its join chain.
	 */
	void write(QueryWriter writer) {
		writeItem(writer);
		if (join != null)
			join.write(writer);
	}

	/**
	 * Writes the name that qualifies a column of the item: its alias, else its name.
	 */
	void writeQualifier(QueryWriter writer) {
		// In "orders AS o", columns are qualified as o.
		if (alias != null)
			writer.writeName(alias);
		else
			writeName(writer);
	}

	private void writeName(QueryWriter writer) {
		if (catalog != null) {
			writer.writeName(catalog);
			writer.write(".");
		}
		if (schema != null) {
			writer.writeName(schema);
			writer.write(".");
		}
		writer.writeName(name);
	}

	void writeItem(QueryWriter writer) {
		if (source != null) {
			writer.write("(");
			try {
				source.write(writer);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			writer.write(")");
		} else {
			writeName(writer);
		}
		if (alias != null) {
			writer.write(" AS ");
			writer.writeName(alias);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FromItem))
			return false;
		FromItem q = (FromItem) o;
		// Source is compared by identity and join by equals. Columns are ignored. hashCode uses
		// only the four names, which equal items share.
		return Objects.equals(catalog, q.catalog) && Objects.equals(schema, q.schema) && Objects.equals(name, q.name)
				&& Objects.equals(alias, q.alias) && source == q.source && Objects.equals(join, q.join);
	}

	@Override
	public int hashCode() {
		return Objects.hash(catalog, schema, name, alias);
	}

	@Override
	public FromItem clone() {
		try {
			FromItem c = (FromItem) super.clone();
			// Source, join and columns are copied deeply.
			c.source = source == null ? null : (QueryStatement) source.clone();
			c.join = join == null ? null : join.clone();
			c.columns = columns == null ? null : columns.deepCopy();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		QueryWriter writer = new QueryWriter();
		write(writer);
		return writer.getSql();
	}

	/**
	 * Each builder method changes the wrapped item in place. build and getTable return that same
	 * object, so later builder calls still change it.
	 */
	public static class Builder {
		private final FromItem table;

		Builder(FromItem table) {
			this.table = table;
		}

		public Builder alias(String alias) {
			table.alias = alias;
			return this;
		}

		public Builder join(JoinClause join) {
			table.join = join;
			return this;
		}

		public Builder columns(ObjectList columns) {
			table.columns = columns;
			return this;
		}

		public FromItem getTable() {
			return table;
		}

		public FromItem build() {
			return table;
		}

		/** The table reference as SQL text. */
		public String toSql() {
			return table.toString();
		}
	}
}
