/*
 * Holds the ORDER BY items and the row limit and offset shared by SELECT blocks and compound
 * queries. It writes them after the query body and copies them deeply on clone. The constructor
 * gives QueryRequest a null context.
 */
package ElroTra;

/**
 * A query: a SELECT block or a set operation, with its ORDER BY and LIMIT/OFFSET.
 */
public abstract class QueryStatement extends QueryRequest {
	protected ObjectList<ProjectionItem> orderBy = new ObjectList<ProjectionItem>();
	protected Condition rowLimit;
	protected Condition rowOffset;

	public QueryStatement() {
		super(null);
	}

	public ObjectList<ProjectionItem> getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(ObjectList<ProjectionItem> orderBy) {
		this.orderBy = orderBy;
	}

	public boolean hasOrderBy() {
		return orderBy.size() > 0;
	}

	public Condition getRowLimit() {
		return rowLimit;
	}

	public void setRowLimit(Condition rowLimit) {
		this.rowLimit = rowLimit;
	}

	public Condition getRowOffset() {
		return rowOffset;
	}

	public void setRowOffset(Condition rowOffset) {
		this.rowOffset = rowOffset;
	}

	/**
	 * The offset is written as its own OFFSET clause, so "LIMIT 10, 20" comes back as "LIMIT 20
	 * OFFSET 10".
	 */
	void writeOrderAndLimit(QueryWriter writer) {
		for (int i = 0; i < orderBy.size(); i++) {
			writer.write(i == 0 ? " ORDER BY " : ", ");
			orderBy.get(i).write(writer);
		}
		if (rowLimit != null) {
			writer.write(" LIMIT ");
			writer.writeCondition(rowLimit, false);
		}
		if (rowOffset != null) {
			writer.write(" OFFSET ");
			writer.writeCondition(rowOffset, false);
		}
	}

	@Override
	protected void copyFrom(QueryRequest source) {
		super.copyFrom(source);
		// This cast holds because QueryRequest.clone passes the original object, whose class is
		// the clone's.
		QueryStatement q = (QueryStatement) source;
		orderBy = q.orderBy.deepCopy();
		rowLimit = Condition.copy(q.rowLimit);
		rowOffset = Condition.copy(q.rowOffset);
	}
}
