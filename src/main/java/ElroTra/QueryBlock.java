package ElroTra;

/**
 * Function call name(operands). COUNT(*) has a LiteralValue operand, COUNT(DISTINCT x) the operand
 * DISTINCT(x), unary minus is NEGATE(x). The text is the call as it is to be shown (its column label).
 */
public class QueryBlock extends AttributeRef {
	private String text;
	private ObjectList<Condition> operands;

	public QueryBlock(String name, ObjectList operands) {
		this(name, null, operands);
	}

	@SuppressWarnings("unchecked")
	public QueryBlock(String name, String text, ObjectList operands) {
		this.name = name;
		this.text = text;
		this.operands = operands;
	}

	public String getFunctionName() {
		return name;
	}

	/**
	 * The explicit alias, else the function name.
	 */
	@Override
	public String getAlias() {
		return alias != null ? alias : name;
	}

	@Override
	public String getExpression() {
		return getText();
	}

	public String getText() {
		return text != null ? text : toString();
	}

	public ObjectList<Condition> getArguments() {
		return operands;
	}

	public ObjectList<Condition> getOperands() {
		return operands;
	}

	@Override
	void write(QueryWriter writer) {
		if ("NEGATE".equalsIgnoreCase(name)) {
			writer.write("-");
			writer.writeCondition(operands.get(0), !(operands.get(0) instanceof AttributeRef));
			return;
		}
		if ("DISTINCT".equalsIgnoreCase(name)) {
			writer.write("DISTINCT ");
			writer.writeCondition(operands.get(0), false);
			return;
		}
		if ("MYSQL_SYSTEM_VARIABLE".equals(name)) {
			writer.write("@@");
			if (text != null && text.indexOf('.') < 0 && text.length() > 2 && !text.substring(2).equalsIgnoreCase(operands.get(0).getValue().asString("")))
				writer.write(operands.get(1).getValue().asString("") + ".");
			writer.write(operands.get(0).getValue().asString(""));
			return;
		}
		writer.write(name);
		writer.write("(");
		for (int i = 0; i < operands.size(); i++) {
			if (i > 0)
				writer.write("POSITION".equalsIgnoreCase(name) ? " IN " : ", ");
			writer.writeCondition(operands.get(i), false);
		}
		writer.write(")");
	}

	@Override
	public QueryBlock clone() {
		QueryBlock c = (QueryBlock) super.clone();
		c.operands = operands.deepCopy();
		return c;
	}
}
