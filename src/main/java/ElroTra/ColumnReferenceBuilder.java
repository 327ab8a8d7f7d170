package ElroTra;

/**
 * Builds a select item or column reference from an expression: the expression qualified with a table and
 * given an alias. A built item is marked as derived unless told otherwise.
 */
public class ColumnReferenceBuilder {
	private Condition expression;
	private FromItem table;
	private String alias;
	private boolean derived = true;

	public ColumnReferenceBuilder expression(Condition expression) {
		this.expression = expression;
		return this;
	}

	public ColumnReferenceBuilder table(FromItem table) {
		this.table = table;
		return this;
	}

	public ColumnReferenceBuilder alias(String alias) {
		this.alias = alias;
		return this;
	}

	public ColumnReferenceBuilder alias(String alias, boolean derived) {
		this.alias = alias;
		this.derived = derived;
		return this;
	}

	public AttributeRef build() {
		AttributeRef item;
		// A plain column is rebuilt as a new AttributeOperand with the given table, or its own
		// table when none is set. A LiteralValue is excluded here even when it is an
		// AttributeOperand.
		if (expression instanceof AttributeOperand && !(expression instanceof LiteralValue)) {
			AttributeOperand column = (AttributeOperand) expression;
			item = new AttributeOperand(table != null ? table : column.getTable(), column.getName(), alias, column.getOperand(), derived);
		} else {
			// Any other AttributeRef is cloned before the alias and derived flag are set on it.
			// Any other expression is wrapped in a ListValue under the alias.
			item = expression instanceof AttributeRef ? ((AttributeRef) expression).clone() : new ListValue(alias, expression);
			if (table != null && item instanceof AttributeOperand)
				((AttributeOperand) item).setTable(table);
			item.alias = alias;
			item.derived = derived;
		}
		return item;
	}
}
