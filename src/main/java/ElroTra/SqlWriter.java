package ElroTra;

/**
 * Writes a statement as the PartiQL DynamoDB takes: names and paths in double
 * quotes ("a"."b"[0], "T"."Index"), strings in single quotes, IN lists in
 * brackets, MISSING and JSON documents as they are, begins_with/contains
 * predicates bare, and an INSERT as INSERT INTO "T" VALUE {...}.
 */
public class SqlWriter extends QueryWriter {
	private final SqlDialect dialect;
	private final TableMetadata table;
	private ParameterFormat format;
	private QueryRequest request;

	public SqlWriter(SqlDialect dialect, TableMetadata table) {
		this.dialect = dialect;
		this.table = table;
	}

	public void setFormat(ParameterFormat format) {
		this.format = format;
	}

	public void setRequest(QueryRequest request) {
		this.request = request;
	}

	public String render() throws Exception {
		if (request instanceof InsertStatement)
			writeInsert((InsertStatement) request);
		else
			writeStatement(request);
		return getSql();
	}

	private void writeInsert(InsertStatement insert) {
		write("INSERT INTO ");
		writeName(insert.getTable().getName());
		write(" VALUE {");
		ObjectList<AttributeOperand> values = insert.getValues();
		for (int i = 0; i < values.size(); i++) {
			write(i > 0 ? ", " : "");
			writeValue(new TypedValue(ValueType.STRING, ConfigUtils.unquote(values.get(i).getName())));
			write(": ");
			writeCondition(values.get(i).getOperand(), false);
		}
		write("}");
	}

	/** A path already written as PartiQL (starting with a quote) and "*" are kept; other names are quoted. */
	@Override
	public void writeName(String name) {
		if (name.startsWith("\"") || name.equals("*"))
			write(name);
		else
			write("\"" + name.replace("\"", "\"\"") + "\"");
	}

	@Override
	public void writeCondition(Condition condition, boolean parenthesize) {
		if (condition instanceof LiteralOperand) {
			writeValue(condition.getValue());
		} else if (condition instanceof ParameterMarker) {
			ParameterMarker parameter = (ParameterMarker) condition;
			if (parameter.getValue() != null && format.inlineValues)
				writeValue(parameter.getValue());
			else
				write(ConfigUtils.format(format.parameterFormat, parameter.getName()));
		} else if (condition instanceof ValueList) {
			Condition[] values = ((ValueList) condition).getValues();
			write("[");
			for (int i = 0; i < values.length; i++) {
				write(i > 0 ? ", " : "");
				writeCondition(values[i], false);
			}
			write("]");
		} else if (condition instanceof ComparisonCondition
				&& "PREDICT TRUE".equals(((ComparisonCondition) condition).getQuantifier())) {
			// a predicate function: begins_with(path, 'x'), contains(path, 'x')
			writeCondition(((ComparisonCondition) condition).getLeft(), parenthesize);
		} else {
			super.writeCondition(condition, parenthesize);
		}
	}

	private void writeValue(TypedValue value) {
		String text;
		if (value == null || value.isNull())
			text = "NULL";
		else if (value.getType() == ValueType.UNKNOWN || value.getType() == ValueType.NUMBER)
			text = value.asString("");
		else if (value.getType() == ValueType.BOOLEAN)
			text = value.asString("").toLowerCase();
		else if (format.quoteStrings)
			text = "'" + value.asString("").replace("'", "''") + "'";
		else
			text = value.asString("");
		write(String.format(format.valueFormat, text));
	}
}
