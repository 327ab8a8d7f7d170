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

	/**
	 * Whether a join of the FROM chain must be run as a nested query, and the index of that join link.
	 */
	private boolean nestedJoin;
	/**
	 * Stays -1 while no join is marked nested.
	 */
	private int joinIndex = -1;

	public SelectStatement() {
	}

	/**
	 * where becomes the inherited condition and from the inherited table. The lists are kept as
	 * passed, not copied.
	 */
	public SelectStatement(ObjectList<AttributeRef> attributes, Condition top, ObjectList<ProjectionItem> orderBy, ObjectList<Condition> groupBy,
			ConditionExpression having, FromItem from, ConditionExpression where, boolean distinct) {
		this.attributes = attributes;
		this.top = top;
		this.orderBy = orderBy;
		this.groupBy = groupBy;
		this.having = having;
		this.table = from;
		this.condition = where;
		this.distinct = distinct;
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

	/**
	 * getItems, getAttributes and getColumns all return the same live list. setColumns replaces
	 * that same field.
	 */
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
	public FromItem getFromTable() {
		return table;
	}

	public void setFrom(FromItem from) {
		this.table = from;
	}

	/**
	 * The FROM items after the first, in the order of the join chain.
	 */
	public ObjectList<FromItem> getJoins() {
		ObjectList<FromItem> joins = new ObjectList<FromItem>();
		// Each link's right item is the next FROM item, and the walk ends at an item with no join.
		// For A join B join C this gives [B, C]. With no FROM it gives an empty list.
		for (FromItem item = table; item != null && item.getJoin() != null; item = item.getJoin().getRight())
			joins.add(item.getJoin().getRight());
		return joins;
	}

	/**
	 * Joins the items to the first FROM item, replacing its join chain.
	 */
	public void setJoins(ObjectList<FromItem> joins) {
		// Without a first FROM item there is nothing to hang joins on, so the call does nothing.
		FromItem last = table;
		if (last == null)
			return;
		for (FromItem item : joins) {
			// Every new link is a CROSS join with no condition. The join types and conditions of
			// the old chain are not kept.
			last.setJoin(new JoinClause(JoinType.CROSS, item, null, false, false));
			last = item;
		}
		// Cuts off whatever the last item was joined to before. An empty list detaches every join
		// from the first item.
		last.setJoin(null);
	}

	/**
	 * The join links of the FROM chain.
	 */
	public ObjectList<JoinClause> getClauses() {
		ObjectList<JoinClause> clauses = new ObjectList<JoinClause>();
		for (FromItem item = table; item != null && item.getJoin() != null; item = item.getJoin().getRight())
			clauses.add(item.getJoin());
		return clauses;
	}

	/**
	 * The FROM items of the chain.
	 */
	public ObjectList<FromItem> getFromTables() {
		ObjectList<FromItem> items = getJoins();
		// The first item goes in front, so A join B join C gives [A, B, C].
		if (table != null)
			items.add(0, table);
		return items;
	}

	/**
	 * Whether a FROM item is a derived table.
	 */
	public boolean hasDerivedTables() {
		for (FromItem item : getFromTables())
			if (item.isDerivedTable())
				return true;
		return false;
	}

	public boolean hasNestedJoin() {
		return nestedJoin;
	}

	public int getJoinIndex() {
		return joinIndex;
	}

	public void setNestedJoin(boolean nestedJoin, int joinIndex) {
		this.nestedJoin = nestedJoin;
		this.joinIndex = joinIndex;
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

	public void setGroupBy(ObjectList<Condition> groupBy, ConditionExpression having) {
		this.groupBy = groupBy;
		this.having = having;
	}

	/**
	 * Whether the block groups or has an aggregate in its select list.
	 */
	public boolean isAggregate() {
		// A GROUP BY alone makes the block aggregate, even with no aggregate call.
		return groupBy.size() > 0 || SelectAnalyzer.hasAggregates(attributes);
	}

	public ConditionExpression getHaving() {
		return having;
	}

	public void setHaving(ConditionExpression having) {
		this.having = having;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		// The clauses are written in SQL order, and ORDER BY and LIMIT come last. TOP goes right
		// after SELECT [DISTINCT].
		writer.write(distinct ? "SELECT DISTINCT " : "SELECT ");
		if (top != null) {
			writer.write("TOP ");
			writer.writeCondition(top, false);
			writer.write(" ");
		}
		for (int i = 0; i < attributes.size(); i++) {
			AttributeRef item = attributes.get(i);
			// No separator is written before the first item, and ", " before the others.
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
	protected void copyFrom(QueryRequest source) {
		super.copyFrom(source);
		SelectStatement s = (SelectStatement) source;
		// The select list, GROUP BY and HAVING are deep-copied or cloned rather than shared with
		// the source.
		top = Condition.copy(s.top);
		attributes = s.attributes.deepCopy();
		groupBy = s.groupBy.deepCopy();
		having = s.having == null ? null : s.having.clone();
	}
}
