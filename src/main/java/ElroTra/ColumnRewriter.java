package ElroTra;

final class ColumnRewriter implements ConditionVisitor {
	private final FromItem context;

	public ColumnRewriter(FromItem stub) {
		context = stub;
	}

	@Override
	public boolean matches(Condition condition, Condition subcondition) {
		if (condition instanceof AttributeOperand)
			return isMatchingColumn(condition);

		if (condition instanceof ValueList) {
			ValueList columnCondition = (ValueList) condition;
			Condition[] items = columnCondition.getValues();

			for (int i = 0, n = items.length; i < n; ++i)
				if (isMatchingColumn(items[i]))
					return true;
			return false;
		}

		return false;
	}

	@Override
	public Condition rewrite(Condition condition, Condition subcondition) {
		if (condition instanceof AttributeOperand)
			return rewriteColumn(((AttributeOperand) condition), subcondition);

		if (condition instanceof ValueList) {
			ValueList columnCondition = (ValueList) condition;
			Condition[] items = columnCondition.getValues();

			for (int i = 0, n = items.length; i < n; ++i)
				items[i] = rewrite(items[i], subcondition);

			return condition;
		}

		return condition;
	}

	private boolean isMatchingColumn(Condition condition) {
		if (!(condition instanceof AttributeOperand))
			return false;
		AttributeOperand column = ((AttributeOperand) condition);

		if (column.getTable() != null && !ConfigUtils.isEmpty(context.getAlias()))
			if (!ConfigUtils.equalsIgnoreCase(column.getTable().getName(), context.getAlias()))
				return false;

		for (AttributeRef item : context.getQuery().getAttributes())
			if (ConfigUtils.equalsIgnoreCase(column.getName(), item.getAlias()))
				return true;

		return false;
	}

	private Condition rewriteColumn(AttributeOperand column, Condition subcondition) {
		AttributeRef source = null;
		SelectStatement items = context.getQuery();

		for (AttributeRef entry : items.getAttributes()) {
			if (ConfigUtils.equalsIgnoreCase(column.getName(), entry.getAlias())) {
				source = entry;
				break;
			}
		}

		if (null == source)
			return column;
		AttributeRef element = (AttributeRef) ExpressionCopier.copy(source, null, new QualifierMapper(context));

		// a plain query requalifies the column against its own table, else the item's table is used
		FromItem table;
		if (items.getJoins().size() <= 0 && !items.hasDerivedTables()) {
			table = column.getTable();
			if (table != null) {
				FromItem context2 = items.getTable();
				table = FromItem.builder(context2.getCatalog(), context2.getSchema(), context2.getTableName())
						.alias(table.getName()).build();
			}
		} else {
			table = source.getTable();
		}

		String name = null != subcondition ? null : column.getAlias() != null ? column.getAlias() : column.getName();

		return new ColumnReferenceBuilder().expression(element).table(table).alias(name).build();
	}
}
