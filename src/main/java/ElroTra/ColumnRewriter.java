/*
 * Replaces references to a derived table's output columns with copies of the select-list
 * expressions that define them inside that derived query. matches accepts a bare column, or a
 * value list holding at least one such column. rewrite then swaps each one for a new column
 * reference built from the matching select item, with the copy requalified through QualifierMapper
 * for the derived table.
 */
package ElroTra;

final class ColumnRewriter implements ConditionVisitor {
	private final FromItem derived;

	public ColumnRewriter(FromItem table) {
		derived = table;
	}

	@Override
	public boolean matches(Condition condition, Condition parent) {
		if (condition instanceof AttributeOperand)
			return isMatchingColumn(condition);

		if (condition instanceof ValueList) {
			ValueList list = (ValueList) condition;
			Condition[] items = list.getValues();

			for (int i = 0, n = items.length; i < n; ++i)
				if (isMatchingColumn(items[i]))
					return true;
			return false;
		}

		return false;
	}

	@Override
	public Condition rewrite(Condition condition, Condition parent) {
		if (condition instanceof AttributeOperand)
			return rewriteColumn(((AttributeOperand) condition), parent);

		if (condition instanceof ValueList) {
			ValueList list = (ValueList) condition;
			Condition[] items = list.getValues();

			// Value lists are rewritten in place: each array slot returned by getValues is
			// overwritten, and the same list object is returned, while non-column elements come
			// back as they were.
			for (int i = 0, n = items.length; i < n; ++i)
				items[i] = rewrite(items[i], parent);

			return condition;
		}

		return condition;
	}

	/**
	 * A column matches when its name equals, ignoring case, the alias of some item in the derived
	 * query's select list. When the column is qualified and the derived table has a non-empty
	 * alias, the qualifier must also equal that alias, or the match fails before the select list
	 * is searched.
	 */
	private boolean isMatchingColumn(Condition condition) {
		if (!(condition instanceof AttributeOperand))
			return false;
		AttributeOperand column = ((AttributeOperand) condition);

		if (column.getTable() != null && !ConfigUtils.isEmpty(derived.getAlias()))
			if (!ConfigUtils.equalsIgnoreCase(column.getTable().getName(), derived.getAlias()))
				return false;

		for (AttributeRef item : derived.getQuery().getAttributes())
			if (ConfigUtils.equalsIgnoreCase(column.getName(), item.getAlias()))
				return true;

		return false;
	}

	private Condition rewriteColumn(AttributeOperand column, Condition parent) {
		AttributeRef source = null;
		SelectStatement query = derived.getQuery();

		for (AttributeRef entry : query.getAttributes()) {
			if (ConfigUtils.equalsIgnoreCase(column.getName(), entry.getAlias())) {
				source = entry;
				break;
			}
		}

		// No select item carries this name, so the column is returned unchanged rather than
		// rebuilt.
		if (null == source)
			return column;
		AttributeRef element = (AttributeRef) ExpressionCopier.copy(source, null, new QualifierMapper(derived));

		// a plain query requalifies the column against its own table, else the item's table is used
		FromItem table;
		// With no joins and no derived tables, the derived query's own base table is reused, given
		// the column's qualifier name as its alias. Otherwise the table recorded on the matched
		// select item is used.
		if (query.getJoins().size() <= 0 && !query.hasDerivedTables()) {
			table = column.getTable();
			if (table != null) {
				FromItem base = query.getTable();
				table = FromItem.builder(base.getCatalog(), base.getSchema(), base.getTableName())
						.alias(table.getName()).build();
			}
		} else {
			table = source.getTable();
		}

		// Only a top-level column, one with no parent, keeps a label: its alias if it has one,
		// else its name, so the replacement still shows under the original label. Nested
		// occurrences get a null alias.
		String name = null != parent ? null : column.getAlias() != null ? column.getAlias() : column.getName();

		return new ColumnReferenceBuilder().expression(element).table(table).alias(name).build();
	}
}
