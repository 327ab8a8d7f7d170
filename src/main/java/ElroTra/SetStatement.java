/*
 * Parses SET into three parallel lists with one entry per comma-separated assignment: its scope,
 * its name and its value. Index i of each list belongs to the same assignment, and write turns the
 * lists back into SQL.
 */
package ElroTra;

/**
 * SET [GLOBAL | SESSION] name = value [, ...]: system variables (name, @@name, @@SESSION.name), user
 * variables (@name), NAMES charset [COLLATE c], CHARACTER SET charset, TRANSACTION ... (kept as text).
 */
public class SetStatement extends QueryRequest {
	private ObjectList<String> scopes = new ObjectList<String>();
	private ObjectList<String> names = new ObjectList<String>();
	private ObjectList<Condition> values = new ObjectList<Condition>();

	public SetStatement(SqlParser parser, SqlDialect dialect) throws Exception {
		super(parser.getContext());
		parser.expect("SET");
		// Declared outside the loop, so a scope keyword carries over to later assignments: SET
		// GLOBAL a = 1, b = 2 gives both of them GLOBAL.
		String scope = null;
		do {
			Token token = parser.current();
			if (token.equalsText("GLOBAL") || token.equalsText("SESSION") || token.equalsText("LOCAL") || token.equalsText("PERSIST")) {
				parser.next();
				// LOCAL is stored as SESSION.
				scope = token.text.toUpperCase().equals("LOCAL") ? "SESSION" : token.text.toUpperCase();
				token = parser.current();
			}
			String name;
			Condition value;
			if (token.equalsText("NAMES") || token.equalsText("TRANSACTION")) {
				name = parser.next().text.toUpperCase();
				// The value is the raw text of every token up to the end of the statement, so
				// anything after NAMES or TRANSACTION, commas included, becomes part of that text.
				value = new LiteralOperand(ValueType.STRING, parser.rest());
			} else if (token.equalsText("CHARACTER") || token.equalsText("CHARSET")) {
				parser.next();
				if (token.equalsText("CHARACTER"))
					parser.expect("SET");
				name = "CHARACTER SET";
				value = new LiteralOperand(ValueType.STRING, parser.rest());
			} else {
				name = parser.next().text;
				// The lexer reads @@SESSION as one token and the dot as another, so
				// @@SESSION.autocommit gives scope SESSION and name autocommit.
				if (name.equalsIgnoreCase("@@SESSION") || name.equalsIgnoreCase("@@GLOBAL") || name.equalsIgnoreCase("@@LOCAL")) {
					scope = name.substring(2).toUpperCase().equals("LOCAL") ? "SESSION" : name.substring(2).toUpperCase();
					parser.expect(".");
					name = parser.next().text;
				} else if (name.startsWith("@@")) {
					name = name.substring(2);
				}
				if (!parser.accept(":="))
					parser.expect("=");
				// DEFAULT becomes a literal value and ON or OFF becomes a string literal, both in
				// upper case; anything else is parsed as an expression.
				if (parser.current().equalsText("DEFAULT"))
					value = new LiteralValue(parser.next().text.toUpperCase());
				else if (parser.current().equalsText("ON") || parser.current().equalsText("OFF"))
					value = new LiteralOperand(ValueType.STRING, parser.next().text.toUpperCase());
				else
					value = ExpressionParser.parseExpression(parser, parser.getContext());
			}
			boolean variable = !name.equals("NAMES") && !name.equals("CHARACTER SET") && !name.equals("TRANSACTION");
			// A user variable (@x) gets no scope, and a system variable without one gets SESSION.
			// NAMES, CHARACTER SET and TRANSACTION keep only a scope that was given.
			scopes.add(name.startsWith("@") ? null : variable && scope == null ? "SESSION" : scope);
			names.add(name);
			values.add(value);
		} while (parser.accept(","));
	}

	/**
	 * The names set: a system variable, a user variable (@name), NAMES, CHARACTER SET or TRANSACTION.
	 */
	public ObjectList<String> getNames() {
		return names;
	}

	/**
	 * For each name, GLOBAL, SESSION or PERSIST (null for a user variable, and for NAMES, CHARACTER SET and
	 * TRANSACTION without one).
	 */
	public ObjectList<String> getScopes() {
		return scopes;
	}

	public ObjectList<Condition> getValues() {
		return values;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("SET ");
		for (int i = 0; i < names.size(); i++) {
			writer.write(i > 0 ? ", " : "");
			String name = names.get(i);
			if (name.equals("NAMES") || name.equals("CHARACTER SET") || name.equals("TRANSACTION")) {
				writer.write((scopes.get(i) != null ? scopes.get(i) + " " : "") + name + " " + values.get(i).getValue().asString(""));
				continue;
			}
			// System variables are always written qualified, so SET autocommit = 1 comes back as
			// SET @@SESSION.autocommit = 1; a user variable, with its null scope, is written bare.
			writer.write(scopes.get(i) != null ? "@@" + scopes.get(i) + "." + name : name);
			writer.write(" = ");
			writer.writeCondition(values.get(i), false);
		}
	}
}
