/*
 * Rewrites a two-argument IFNULL call as an equivalent CASE call. matches accepts only function
 * calls named IFNULL, in any letter case, with exactly two arguments; rewrite casts and indexes
 * without checks, so it must only be called on attributes that matches accepted.
 */
package ElroTra;

final class IfNullFunction implements FunctionRewrite {
	@Override
	public Condition rewrite(AttributeRef attribute) throws Exception {
		FunctionCall function = (FunctionCall) attribute;
		Condition condition = function.getArguments().get(0);
		Condition substitute = function.getArguments().get(1);
		// CASE without operand: WHEN condition IS NOT NULL THEN condition ELSE substitute
		ObjectList list = new ObjectList();
		// A null first entry marks the missing CASE operand; the next three entries are the WHEN
		// condition, the THEN value and the ELSE value.
		list.add(null);
		list.add(new ComparisonCondition(condition, ComparisonOperator.IS_NOT, new LiteralOperand(TypedValue.nullValue())));
		list.add(condition);
		list.add(substitute);

		FunctionCall caseCall = new FunctionCall("CASE", function.getText(), list);
		// The alias and original text are carried over, so the CASE column keeps the label of the
		// IFNULL call it replaces.
		caseCall.setAlias(function.hasAlias() ? function.getAlias() : null);
		return caseCall;
	}

	@Override
	public boolean matches(AttributeRef attribute) {
		if (!(attribute instanceof FunctionCall))
			return false;
		FunctionCall function = (FunctionCall) attribute;
		return ConfigUtils.equalsIgnoreCase("IFNULL", function.getName()) && 2 == function.getArguments().size();
	}

}
