package ElroTra;

/**
 * One SELECT block: SELECT [DISTINCT] [TOP n] items [FROM chain] [WHERE] [GROUP BY] [HAVING] [ORDER BY]
 * [LIMIT [OFFSET]]. The FROM chain is the table of the statement, WHERE its condition.
 */
public class SelectStatement extends QueryStatement {
	private boolean distinct;
	private Condition top;
	private ObjectList<AttributeRef> attributes = new ObjectList<AttributeRef>();
	private ObjectList<Condition> groupBy = new ObjectList<Condition>();
	private ConditionExpression having;

	public SelectStatement() {
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public Condition getTopClause() {
		return top;
	}

	public void setTopClause(Condition top) {
		this.top = top;
	}

	@Override
	public ObjectList<AttributeRef> getItems() {
		return attributes;
	}

	@Override
	public ObjectList<AttributeRef> getAttributes() {
		return attributes;
	}

	public ObjectList<AttributeRef> getColumns() {
		return attributes;
	}

	public void setAttributes(ObjectList<AttributeRef> attributes) {
		this.attributes = attributes;
	}

	public void setColumns(ObjectList<AttributeRef> attributes) {
		this.attributes = attributes;
	}

	/**
	 * The first FROM item; the others hang on its join chain.
	 */
	public SelectQuery getFromTable() {
		return table;
	}

	public void setFrom(SelectQuery from) {
		this.table = from;
	}

	public ConditionExpression getWhere() {
		return condition;
	}

	public void setWhere(ConditionExpression where) {
		this.condition = where;
	}

	public ObjectList<Condition> getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(ObjectList<Condition> groupBy) {
		this.groupBy = groupBy;
	}

	public ConditionExpression getHaving() {
		return having;
	}

	public void setHaving(ConditionExpression having) {
		this.having = having;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write(distinct ? "SELECT DISTINCT " : "SELECT ");
		if (top != null) {
			writer.write("TOP ");
			writer.writeCondition(top, false);
			writer.write(" ");
		}
		for (int i = 0; i < attributes.size(); i++) {
			AttributeRef item = attributes.get(i);
			writer.write(i > 0 ? ", " : "");
			writer.writeCondition(item, false);
			if (item.alias != null) {
				writer.write(" AS ");
				writer.writeName(item.alias);
			}
		}
		if (table != null) {
			writer.write(" FROM ");
			table.write(writer);
		}
		if (condition != null) {
			writer.write(" WHERE ");
			writer.writeCondition(condition, false);
		}
		for (int i = 0; i < groupBy.size(); i++) {
			writer.write(i == 0 ? " GROUP BY " : ", ");
			writer.writeCondition(groupBy.get(i), false);
		}
		if (having != null) {
			writer.write(" HAVING ");
			writer.writeCondition(having, false);
		}
		writeOrderAndLimit(writer);
	}

	@Override
	protected void copyFrom(QueryRequest target) {
		super.copyFrom(target);
		SelectStatement s = (SelectStatement) target;
		top = Condition.copy(s.top);
		attributes = s.attributes.deepCopy();
		groupBy = s.groupBy.deepCopy();
		having = s.having == null ? null : s.having.clone();
	}
}
