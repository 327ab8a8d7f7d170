/*
 * Represents one function-call node of the expression tree and writes it back as SQL text. write
 * picks its form by name: a parenthesized subquery, CASE, a leading minus for NEGATE, DISTINCT x,
 * a @@ system variable, or else name(operands). clone takes operands through deepCopy and clones
 * the subquery.
 */
package ElroTra;

/**
 * Function call name(operands). COUNT(*) has a LiteralValue operand, COUNT(DISTINCT x) the operand
 * DISTINCT(x), unary minus is NEGATE(x). The text is the call as it is to be shown (its column label).
 */
public class FunctionCall extends AttributeRef {
	private String text;
	private ObjectList<Condition> operands;
	private QueryStatement subquery;

	public FunctionCall(String name, ObjectList operands) {
		this(name, null, operands);
	}

	@SuppressWarnings("unchecked")
	public FunctionCall(String name, String text, ObjectList operands) {
		this.name = name;
		this.text = text;
		this.operands = operands;
	}

	/**
	 * A query used as a value: (SELECT ...).
	 */
	public FunctionCall(QueryStatement subquery) {
		// A subquery call is named SUBQUERY and has an empty, non-null operand list; write checks
		// subquery first, so that name is never written.
		this("SUBQUERY", null, new ObjectList<Condition>());
		this.subquery = subquery;
	}

	public QueryStatement getSubquery() {
		return subquery;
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
		if (subquery != null) {
			writer.write("(");
			// Checked exceptions from the subquery are wrapped in IllegalStateException because
			// this write declares none; runtime exceptions pass through unchanged.
			try {
				subquery.write(writer);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			writer.write(")");
			return;
		}
		if ("CASE".equalsIgnoreCase(name)) {
			writer.write("CASE");
			for (int i = 0; i < operands.size(); i++) {
				Condition operand = operands.get(i);
				// Operand 0 is the CASE subject, null for a searched CASE. After it, odd indexes
				// are WHEN and even ones THEN, and an odd last index is ELSE: [x, 1, 'a', 'b']
				// gives CASE x WHEN 1 THEN 'a' ELSE 'b' END.
				if (i == 0 && operand == null)
					continue;
				writer.write(i == 0 ? " " : i == operands.size() - 1 && i % 2 == 1 ? " ELSE " : i % 2 == 1 ? " WHEN " : " THEN ");
				writer.writeCondition(operand, false);
			}
			writer.write(" END");
			return;
		}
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
			// Operand 0 holds the variable name and operand 1 a prefix that is written before a
			// dot. The prefix is written only when the text has no dot and its part after the
			// first two characters differs from the name, so text "@@x" with name x gives @@x.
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
	public FunctionCall clone() {
		FunctionCall c = (FunctionCall) super.clone();
		c.operands = operands.deepCopy();
		c.subquery = subquery == null ? null : (QueryStatement) subquery.clone();
		return c;
	}
}
