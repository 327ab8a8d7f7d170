/*
 * Parses an INSERT INTO ... VALUES statement into rows that pair each value with its column name,
 * and writes the statement back as SQL. The parsing constructor always leaves at least one row,
 * which getValues, getAttributes and write read through rows.get(0). copyFrom takes the source's
 * rows through deepCopy.
 */
package ElroTra;

/**
 * INSERT INTO table [(columns)] VALUES (values) [, (values) ...]. Each row is a list of the columns with
 * the values assigned to them.
 */
public class InsertStatement extends QueryRequest {
	private ObjectList<ObjectList<AttributeOperand>> rows = new ObjectList<ObjectList<AttributeOperand>>();

	public InsertStatement(SqlParser parser, SqlDialect dialect) throws Exception {
		super(parser.getContext());
		parser.expect("INSERT");
		parser.expect("INTO");
		table = parseTable(parser);
		ObjectList<String> columns = new ObjectList<String>();
		// The column list is optional and is recognized by an opening parenthesis right after the
		// table name.
		if (parser.current().type == TokenType.Open) {
			parser.next();
			do {
				NameParser name = new NameParser(parser);
				name.parse();
				columns.add(name.getName());
			} while (parser.accept(","));
			parser.expect(")");
		}
		parser.expect("VALUES");
		do {
			int position = parser.position();
			Condition[] values = ExpressionParser.parseList(parser, parser.getContext()).getValues();
			// The count is checked only when columns were listed; without a list the names stay
			// null and rows may differ in length.
			if (columns.size() > 0 && values.length != columns.size())
				throw parser.error("The number of values does not match the number of columns at position " + position);
			ObjectList<AttributeOperand> row = new ObjectList<AttributeOperand>();
			for (int i = 0; i < values.length; i++)
				row.add(new AttributeOperand(columns.size() > 0 ? columns.get(i) : null, values[i]));
			rows.add(row);
		} while (parser.accept(","));
	}

	static FromItem parseTable(SqlParser parser) throws Exception {
		NameParser names = new NameParser(parser);
		names.parse();
		String[] parts = names.getParts();
		int n = parts.length;
		// The last one to three name parts are passed in order, missing ones as null: a.b.c.d
		// gives (b, c, d) and t gives (null, null, t).
		return new FromItem(n > 2 ? parts[n - 3] : null, n > 1 ? parts[n - 2] : null, parts[n - 1], null);
	}

	/**
	 * The columns with their values, of the first row.
	 */
	public ObjectList<AttributeOperand> getValues() {
		return rows.get(0);
	}

	/**
	 * Sets the statement to the one row of columns with their values.
	 */
	@SuppressWarnings("unchecked")
	public void setValues(ObjectList values) {
		// Replaces every parsed row, leaving only the given one.
		rows = new ObjectList<ObjectList<AttributeOperand>>();
		rows.add(values);
	}

	public ObjectList<ObjectList<AttributeOperand>> getRows() {
		return rows;
	}

	@Override
	public ObjectList<AttributeRef> getAttributes() {
		return new ObjectList<AttributeRef>(rows.get(0));
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("INSERT INTO ");
		table.writeItem(writer);
		ObjectList<AttributeOperand> first = rows.get(0);
		// The first row's names alone decide whether a column list is written for all rows.
		if (first.size() > 0 && first.get(0).getName() != null) {
			for (int i = 0; i < first.size(); i++) {
				writer.write(i == 0 ? " (" : ", ");
				writer.writeName(first.get(i).getName());
			}
			writer.write(")");
		}
		writer.write(" VALUES ");
		for (int r = 0; r < rows.size(); r++) {
			writer.write(r > 0 ? ", (" : "(");
			for (int i = 0; i < rows.get(r).size(); i++) {
				writer.write(i > 0 ? ", " : "");
				writer.writeCondition(rows.get(r).get(i).getOperand(), false);
			}
			writer.write(")");
		}
	}

	@Override
	protected void copyFrom(QueryRequest source) {
		super.copyFrom(source);
		rows = ((InsertStatement) source).rows.deepCopy();
	}
}
