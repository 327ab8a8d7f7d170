/*
 * Joins two queries with a set operator and writes them as one statement: left side, operator,
 * right side, then its own ORDER BY and row limit. The table, items and attributes it reports come
 * from the left query, and a copy clones both sides.
 */
package ElroTra;

/**
 * Set operation of two queries: UNION [ALL], INTERSECT, EXCEPT.
 */
public class CompoundQuery extends QueryStatement {
	private QueryStatement left;
	private String operator;
	private QueryStatement right;

	public CompoundQuery(QueryStatement left, String operator, QueryStatement right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public QueryStatement getLeft() {
		return left;
	}

	public QueryStatement getRight() {
		return right;
	}

	public QueryStatement getLeftQuery() {
		return left;
	}

	public QueryStatement getRightQuery() {
		return right;
	}

	/**
	 * "UNION", "UNION ALL", "INTERSECT" or "EXCEPT".
	 */
	public String getOperator() {
		return operator;
	}

	@Override
	public FromItem getTable() {
		return left.getTable();
	}

	@Override
	public ObjectList getItems() {
		return left.getItems();
	}

	@Override
	public ObjectList<AttributeRef> getAttributes() {
		return left.getAttributes();
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writeSide(writer, left);
		writer.write(" " + operator + " ");
		writeSide(writer, right);
		writeOrderAndLimit(writer);
	}

	private void writeSide(QueryWriter writer, QueryStatement side) throws Exception {
		// A side with its own ORDER BY or row limit is put in parentheses, so that clause binds to
		// that side and not to the whole statement.
		boolean nested = side.hasOrderBy() || side.getRowLimit() != null;
		writer.write(nested ? "(" : "");
		side.write(writer);
		writer.write(nested ? ")" : "");
	}

	@Override
	protected void copyFrom(QueryRequest source) {
		super.copyFrom(source);
		CompoundQuery q = (CompoundQuery) source;
		left = (QueryStatement) q.left.clone();
		right = (QueryStatement) q.right.clone();
	}
}
