/*
 * Holds one ordering item. write emits only the expression, in parentheses when it is a
 * ConditionExpression, followed by the sort order when one is set; alias and hidden are carried
 * for callers but never written. toString renders through a fresh QueryWriter, and clone gives the
 * copy its own expression.
 */
package ElroTra;

/**
 * ORDER BY item: expression [ASC|DESC].
 */
public class ProjectionItem implements Cloneable {
	private Condition expression;
	private String alias;
	private String sortOrder;
	private boolean hidden;

	public ProjectionItem(Condition expression, String alias, String sortOrder, boolean hidden) {
		this.expression = expression;
		this.alias = alias;
		this.sortOrder = sortOrder;
		this.hidden = hidden;
	}

	public Condition getExpression() {
		return expression;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * "ASC", "DESC" or null.
	 */
	public String getSortOrder() {
		return sortOrder;
	}

	public boolean isHidden() {
		return hidden;
	}

	void write(QueryWriter writer) {
		writer.writeCondition(expression, expression instanceof ConditionExpression);
		if (sortOrder != null)
			writer.write(" " + sortOrder);
	}

	@Override
	public ProjectionItem clone() {
		try {
			ProjectionItem c = (ProjectionItem) super.clone();
			// Without this the clone would share the original's expression object, since
			// super.clone copies only the reference.
			c.expression = Condition.copy(expression);
			return c;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		QueryWriter writer = new QueryWriter();
		write(writer);
		return writer.getSql();
	}
}
