package ElroTra;

/**
 * Root of every parsed statement.
 */
public abstract class QueryRequest implements Cloneable {
	protected ParserContext context;

	/**
	 * Statement held by a wrapping statement, and its SQL text.
	 */
	protected QueryRequest statement;
	protected String sql;

	/**
	 * Target table (the FROM chain of a SELECT) and condition (WHERE).
	 */
	protected FromItem table;
	protected ConditionExpression condition;

	/**
	 * The parameters ("?", "@name") of the statement, in order.
	 */
	protected ObjectList<ParameterMarker> parameters = new ObjectList<ParameterMarker>();

	public QueryRequest(ParserContext context) {
		this.context = context;
	}

	/**
	 * Does nothing by default, so a visitor reaches only statements whose class overrides this.
	 */
	public void accept(StatementVisitor visitor) throws Exception {
	}

	/**
	 * Writes the statement as SQL text.
	 */
	public abstract void write(QueryWriter writer) throws Exception;

	public String toSql() throws Exception {
		QueryWriter writer = new QueryWriter();
		writer.writeStatement(this);
		return writer.getSql();
	}

	/**
	 * Names in scope of the statement (its select items).
	 */
	public ObjectList getItems() {
		// Returns a new empty list on each call, so adding to it changes nothing. Subclasses that
		// have items override it.
		return new ObjectList();
	}

	public ObjectList<AttributeRef> getAttributes() {
		return new ObjectList<AttributeRef>();
	}

	public FromItem getTable() {
		return table;
	}

	public void setTable(FromItem table) {
		this.table = table;
	}

	public String getTableName() {
		return getTable() == null ? null : getTable().getName();
	}

	public void setTableName(String name) {
		if (table == null)
			table = new FromItem(null, null, name, null);
		else
			table.setName(name);
	}

	public ConditionExpression getCondition() {
		return condition;
	}

	public void setCondition(ConditionExpression condition) {
		this.condition = condition;
	}

	public ObjectList<ParameterMarker> getParameters() {
		return parameters;
	}

	/**
	 * A deep copy of the statement.
	 */
	@Override
	public Object clone() {
		try {
			// super.clone copies fields shallowly, and copyFrom then replaces the nested parts.
			// The catch cannot be reached, since the class implements Cloneable.
			QueryRequest c = (QueryRequest) super.clone();
			c.copyFrom(this);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies the common parts of the target into this statement.
	 */
	protected void copyFrom(QueryRequest source) {
		// The context is shared between copies, not copied. Subclasses that override copyFrom call
		// this first, as QueryStatement does.
		context = source.context;
		statement = source.statement == null ? null : (QueryRequest) source.statement.clone();
		sql = source.sql;
		table = source.table == null ? null : source.table.clone();
		condition = source.condition == null ? null : source.condition.clone();
		parameters = source.parameters.clone();
	}

	@Override
	public String toString() {
		// Falls back to Object.toString when writing fails, so toString does not throw for a
		// statement that cannot be written.
		try {
			return toSql();
		} catch (Exception e) {
			return super.toString();
		}
	}
}
