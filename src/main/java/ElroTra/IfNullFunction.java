package ElroTra;

final class IfNullFunction implements FunctionRewrite {
	@Override
	public Condition rewrite(AttributeRef attribute) throws Exception {
		QueryBlock stub = (QueryBlock) attribute;
		Condition condition = (Condition) stub.getArguments().get(0);
		Condition substitute = (Condition) stub.getArguments().get(1);
		// CASE without operand: WHEN condition IS NOT NULL THEN condition ELSE substitute
		ObjectList list = new ObjectList();
		list.add(null);
		list.add(new ComparisonCondition(condition, ComparisonOperator.IS_NOT, new LiteralOperand(TypedValue.nullValue())));
		list.add(condition);
		list.add(substitute);

		QueryBlock block = new QueryBlock("CASE", stub.getText(), list);
		block.setAlias(stub.hasAlias() ? stub.getAlias() : null);
		return block;
	}

	@Override
	public boolean matches(AttributeRef attribute) {
		if (!(attribute instanceof QueryBlock))
			return false;
		QueryBlock stub = (QueryBlock) attribute;
		return ConfigUtils.equalsIgnoreCase("IFNULL", stub.getName()) && 2 == stub.getArguments().size();
	}

}
