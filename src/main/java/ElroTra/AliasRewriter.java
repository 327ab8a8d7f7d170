package ElroTra;

/**
 * Replaces the references to select-list aliases in a condition by the aliased expressions.
 */
public class AliasRewriter implements ConditionVisitor {
	private final ObjectList<AttributeRef> items;
	private boolean rewritten;
	private Condition result;

	public AliasRewriter(ObjectList<AttributeRef> items) {
		this.items = items;
	}

	/**
	 * Rewrites the condition; true if an alias was replaced.
	 */
	public boolean rewrite(Condition condition) {
		rewritten = false;
		result = ConditionUtil.transform(condition, null, this);
		return rewritten;
	}

	public Condition getResult() {
		return result;
	}

	public boolean matches(Condition condition, Condition parent) {
		return condition instanceof AttributeOperand && !(condition instanceof LiteralValue) && ((AttributeOperand) condition).getTable() == null
				&& find(((AttributeOperand) condition).getName()) != null;
	}

	public Condition rewrite(Condition condition, Condition parent) {
		AttributeRef item = find(((AttributeOperand) condition).getName());
		rewritten = true;
		if (item instanceof ListValue)
			return item.getOperand().clone();
		AttributeRef expression = item.clone();
		expression.alias = null;
		return expression;
	}

	/**
	 * The item the name is the alias of; none if a column of the list has that name.
	 */
	private AttributeRef find(String name) {
		AttributeRef found = null;
		for (AttributeRef item : items) {
			if (item instanceof AttributeOperand && !(item instanceof LiteralValue) && ConfigUtils.equalsIgnoreCase(name, item.getName()))
				return null;
			if (item.alias != null && ConfigUtils.equalsIgnoreCase(name, item.alias) && found == null)
				found = item;
		}
		return found;
	}
}
