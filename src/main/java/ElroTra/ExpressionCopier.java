package ElroTra;

/**
 * Deep copies of expressions, with their column qualifiers mapped.
 */
public final class ExpressionCopier {

	/**
	 * A deep copy of the expression whose column references are qualified through the mapper.
	 */
	public static Condition copy(Condition expression, Condition parent, QualifierMapper mapper) {
		Condition copy = Condition.copy(expression);
		if (copy == null || mapper == null)
			return copy;
		return ConditionUtil.transform(copy, parent, new ConditionVisitor() {
			public boolean matches(Condition condition, Condition p) {
				return condition instanceof AttributeOperand && ((AttributeOperand) condition).getTable() != null;
			}

			public Condition rewrite(Condition condition, Condition p) {
				AttributeOperand column = (AttributeOperand) condition;
				column.setTable(mapper.map(column.getTable()));
				return column;
			}
		});
	}
}
