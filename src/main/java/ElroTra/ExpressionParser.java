/*
 * Parses SQL expression text into the condition and operand tree by recursive descent, one method
 * per precedence level from loosest to tightest: OR, AND, NOT, predicates, additive,
 * multiplicative, unary and primary. Each level parses its operands through the next tighter level
 * and loops while its own operator follows, so chains group to the left. The parser's mark and
 * reset let a method look ahead and then give tokens back, and every parameter met is registered
 * on the parser in the order it appears.
 */
package ElroTra;

/**
 * Parses expressions: OR, AND, NOT, comparisons, IS [NOT] NULL, [NOT] LIKE, [NOT] IN, [NOT] BETWEEN,
 * arithmetic, unary minus, function calls, literals, parameters and column references. A dialect may
 * parse a primary expression first (SqlDialect.parsePrefix).
 */
public final class ExpressionParser {

	/**
	 * Words that cannot start a column reference or a call; NULL, TRUE and FALSE are checked apart
	 * in isReserved(String).
	 */
	private static final String[] RESERVED = { "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET", "UNION",
			"EXCEPT", "INTERSECT", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL", "ON", "AND", "OR", "NOT",
			"AS", "SELECT", "INTO", "VALUES", "SET", "IS", "IN", "LIKE", "BETWEEN", "ASC", "DESC", "LATERAL", "OUTER", "CASE", "WHEN",
			"THEN", "ELSE", "END" };

	private ExpressionParser() {
	}

	static boolean isReserved(Token token) {
		// A quoted identifier or a string literal never counts as reserved, so a quoted ORDER
		// parses as a column.
		return !token.quoted && token.type != TokenType.Str && isReserved(token.text);
	}

	static boolean isReserved(String name) {
		for (String word : RESERVED) {
			if (word.equalsIgnoreCase(name))
				return true;
		}
		// NULL, TRUE and FALSE also count as reserved, but parsePrimary turns them into literals
		// before its reserved check.
		return name.equalsIgnoreCase("NULL") || name.equalsIgnoreCase("TRUE") || name.equalsIgnoreCase("FALSE");
	}

	public static Condition parseExpression(SqlParser parser, ParserContext context) throws Exception {
		Condition left = parseAnd(parser, context);
		// Each operand comes from parseAnd, so AND binds tighter, and a OR b OR c builds (a OR b)
		// OR c.
		while (parser.accept("OR"))
			left = new BinaryCondition(left, LogicalOperator.Or, parseAnd(parser, context));
		return left;
	}

	/**
	 * Parses a condition (WHERE, HAVING, ON).
	 */
	static ConditionExpression parseCondition(SqlParser parser, ParserContext context) throws Exception {
		int position = parser.position();
		Condition condition = parseExpression(parser, context);
		// Rejects trees that are not conditions, such as WHERE a + 1; the position reported is
		// where the expression began.
		if (!(condition instanceof ConditionExpression))
			throw parser.error("Condition expected at position " + position);
		return (ConditionExpression) condition;
	}

	private static Condition parseAnd(SqlParser parser, ParserContext context) throws Exception {
		Condition left = parseNot(parser, context);
		while (parser.accept("AND"))
			left = new BinaryCondition(left, LogicalOperator.And, parseNot(parser, context));
		return left;
	}

	private static Condition parseNot(SqlParser parser, ParserContext context) throws Exception {
		// Recurses so that NOT NOT a nests two negations; the operand is a whole predicate, so NOT
		// a = b negates the comparison.
		if (parser.accept("NOT"))
			return new NegatedCondition(parseNot(parser, context));
		return parsePredicate(parser, context);
	}

	private static Condition parsePredicate(SqlParser parser, ParserContext context) throws Exception {
		// The left side is parsed at the additive level, so a + 1 = b compares the sum.
		Condition left = parseAdditive(parser, context);
		Token token = parser.current();
		ComparisonOperator op = null;
		if (token.type == TokenType.Operator) {
			switch (token.text) {
			case "=": op = ComparisonOperator.EQUAL; break;
			case "<>":
			case "!=": op = ComparisonOperator.NOT_EQUAL; break;
			case "<": op = ComparisonOperator.SMALLER; break;
			case "<=": op = ComparisonOperator.SMALLER_EQUAL; break;
			case ">": op = ComparisonOperator.BIGGER; break;
			case ">=": op = ComparisonOperator.BIGGER_EQUAL; break;
			default: break;
			}
		}
		if (op != null) {
			parser.next();
			String quantifier = null;
			// An ANY, ALL or SOME after the operator is kept in upper case; the right side still
			// goes through parseAdditive, which reaches the subquery branch of parsePrimary.
			if (parser.current().equalsText("ANY") || parser.current().equalsText("ALL") || parser.current().equalsText("SOME"))
				quantifier = parser.next().text.toUpperCase();
			return new ComparisonCondition(left, op, quantifier, parseAdditive(parser, context));
		}
		if (parser.accept("IS")) {
			boolean not = parser.accept("NOT");
			if (parser.accept("DISTINCT")) {
				parser.expect("FROM");
				// IS NOT DISTINCT FROM maps to NOT_DISTINCT_FROM and IS DISTINCT FROM to
				// DISTINCT_FROM.
				return new ComparisonCondition(left, not ? ComparisonOperator.NOT_DISTINCT_FROM : ComparisonOperator.DISTINCT_FROM,
						parseAdditive(parser, context));
			}
			// Apart from DISTINCT FROM, only NULL may follow IS [NOT]; the right side is a null
			// literal, which ExpressionEvaluator uses to tell IS NULL from other comparisons.
			parser.expect("NULL");
			return new ComparisonCondition(left, not ? ComparisonOperator.IS_NOT : ComparisonOperator.IS,
					new LiteralOperand(TypedValue.nullValue()));
		}
		// The mark is taken before the optional NOT so that a NOT followed by none of LIKE, IN or
		// BETWEEN is given back by the reset below.
		int marker = parser.mark();
		boolean not = parser.accept("NOT");
		if (parser.accept("LIKE")) {
			Condition like = new ComparisonCondition(left, ComparisonOperator.LIKE, parseAdditive(parser, context));
			// NOT LIKE has no operator of its own; it wraps the LIKE comparison in a negation.
			return not ? new NegatedCondition(like) : like;
		}
		if (parser.accept("IN")) {
			// IN must be followed by "("; isSubquery then picks a query or a value list as the
			// right side.
			if (parser.current().type != TokenType.Open)
				throw parser.unexpected();
			return new ComparisonCondition(left, not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN,
					isSubquery(parser) ? parseSubquery(parser) : parseList(parser, context));
		}
		if (parser.accept("BETWEEN")) {
			// The bounds are parsed at the additive level, so the AND between them is not taken as
			// logical AND: x BETWEEN 1 AND 5 AND y gives the range, then AND y.
			Condition low = parseAdditive(parser, context);
			parser.expect("AND");
			Condition high = parseAdditive(parser, context);
			// The bounds are stored as the left and right of a BinaryPairNode, which
			// ExpressionEvaluator reads back through getRange().
			return new RangeCondition(left, new BinaryPairNode("AND", low, high), not);
		}
		parser.reset(marker);
		return left;
	}

	private static Condition parseAdditive(SqlParser parser, ParserContext context) throws Exception {
		Condition left = parseMultiplicative(parser, context);
		// +, - and || share one level and group to the left: a - b + c builds (a - b) + c.
		while (parser.current().type == TokenType.Operator
				&& (parser.current().text.equals("+") || parser.current().text.equals("-") || parser.current().text.equals("||"))) {
			String op = parser.next().text;
			left = new BinaryPairNode(op, left, parseMultiplicative(parser, context));
		}
		return left;
	}

	private static Condition parseMultiplicative(SqlParser parser, ParserContext context) throws Exception {
		Condition left = parseUnary(parser, context);
		while (parser.current().type == TokenType.Operator
				&& (parser.current().text.equals("*") || parser.current().text.equals("/") || parser.current().text.equals("%"))) {
			String op = parser.next().text;
			left = new BinaryPairNode(op, left, parseUnary(parser, context));
		}
		return left;
	}

	private static Condition parseUnary(SqlParser parser, ParserContext context) throws Exception {
		Token token = parser.current();
		// A unary plus is dropped; a unary minus recurses first, so - - x nests.
		if (token.type == TokenType.Operator && (token.text.equals("-") || token.text.equals("+"))) {
			parser.next();
			Condition operand = parseUnary(parser, context);
			if (token.text.equals("+"))
				return operand;
			// A minus on a number literal folds into its text: 5 becomes "-5", and -5 becomes "5"
			// by dropping the sign; anything else becomes a NEGATE call, which the evaluator
			// computes as 0 minus the operand.
			if (operand instanceof LiteralOperand && operand.getValue().getType() == ValueType.NUMBER) {
				String text = operand.getValue().asString("");
				return new LiteralOperand(ValueType.NUMBER, text.startsWith("-") ? text.substring(1) : "-" + text);
			}
			ObjectList<Condition> operands = new ObjectList<Condition>();
			operands.add(operand);
			return new FunctionCall("NEGATE", operands);
		}
		return parsePrimary(parser, context);
	}

	/**
	 * Parses "(a, b, ...)" into a value list.
	 */
	static ValueList parseList(SqlParser parser, ParserContext context) throws Exception {
		parser.expect("(");
		ObjectList<Condition> values = new ObjectList<Condition>();
		// "()" gives an empty list.
		if (parser.current().type != TokenType.Close) {
			do {
				values.add(parseExpression(parser, context));
			} while (parser.accept(","));
		}
		parser.expect(")");
		return new ValueList(values);
	}

	static Condition parsePrimary(SqlParser parser, ParserContext context) throws Exception {
		// A dialect's prefix parser goes first, and any non-null result it returns replaces all
		// the built-in rules.
		if (context != null && context.getDialect() != null) {
			Condition prefix = context.getDialect().parsePrefix(parser);
			if (prefix != null)
				return prefix;
		}
		Token token = parser.current();
		switch (token.type) {
		case Number:
			parser.next();
			return new LiteralOperand(ValueType.NUMBER, token.text);
		case Str:
			parser.next();
			return new LiteralOperand(ValueType.STRING, token.text);
		case Parameter:
			parser.next();
			// A "?" parameter is added to the parser's parameters at the point where it appears.
			ParameterMarker marker = new ParameterMarker("?");
			parser.addParameter(marker);
			return marker;
		case Open:
			if (isSubquery(parser))
				return parseSubquery(parser);
			ValueList list = parseList(parser, context);
			// A parenthesised single expression unwraps to that expression, while (1, 2) stays a
			// list.
			return list.getValues().length == 1 ? list.getValues()[0] : list;
		case Operator:
			if (token.text.equals("*")) {
				parser.next();
				// A bare * becomes a LiteralValue; the aggregate code counts it as present on
				// every row, as COUNT(*) needs.
				return new LiteralValue();
			}
			throw parser.unexpected();
		case Identifier:
			break;
		default:
			throw parser.unexpected();
		}
		if (!token.quoted) {
			// Only an unquoted name starting with @ is a named parameter.
			if (token.text.startsWith("@")) {
				parser.next();
				ParameterMarker marker = new ParameterMarker(token.text);
				parser.addParameter(marker);
				return marker;
			}
			if (token.equalsText("NULL")) {
				parser.next();
				return new LiteralOperand(TypedValue.nullValue());
			}
			if (token.equalsText("CASE"))
				return parseCase(parser, context);
			if (token.equalsText("TRUE") || token.equalsText("FALSE")) {
				parser.next();
				return new LiteralCondition(token.equalsText("TRUE"));
			}
			// Reserved words are refused, except LEFT and RIGHT directly followed by "("; the peek
			// is undone with reset, so the token is consumed only further down.
			if (isReserved(token)) {
				// the functions LEFT( and RIGHT(
				int marker = parser.mark();
				parser.next();
				boolean call = parser.current().type == TokenType.Open && (token.equalsText("LEFT") || token.equalsText("RIGHT"));
				parser.reset(marker);
				if (!call)
					throw parser.unexpected();
			}
		}
		parser.next();
		// An unquoted name followed by "(" is a call; a quoted name is always a column or a
		// qualifier.
		if (parser.current().type == TokenType.Open && !token.quoted)
			return parseCall(parser, context, token.text);
		// [catalog.][schema.][table.]column or table.*
		ObjectList<String> names = new ObjectList<String>();
		names.add(token.text);
		// Each ".name" adds a part, and ".*" ends the path as a LiteralValue qualified by the
		// parts read so far, as in t.*.
		while (parser.current().equalsText(".")) {
			parser.next();
			if (parser.current().equalsText("*")) {
				parser.next();
				LiteralValue all = new LiteralValue();
				all.setTable(qualifier(names, names.size()));
				return all;
			}
			// Only identifiers may follow a dot.
			if (parser.current().type != TokenType.Identifier)
				throw parser.unexpected();
			names.add(parser.next().text);
		}
		String name = names.get(names.size() - 1);
		// The last part is the column and the parts before it form the qualifier: cat.sch.t.col
		// gives the column col of FromItem(cat, sch, t).
		return new AttributeOperand(names.size() > 1 ? qualifier(names, names.size() - 1) : null, name);
	}

	/**
	 * Whether the current "(" opens a query.
	 */
	private static boolean isSubquery(SqlParser parser) {
		// Skips any number of "(", so ((SELECT ...)) counts as a query; the reset leaves the
		// position unchanged.
		int marker = parser.mark();
		while (parser.current().type == TokenType.Open)
			parser.next();
		boolean query = parser.current().equalsText("SELECT");
		parser.reset(marker);
		return query;
	}

	private static FunctionCall parseSubquery(SqlParser parser) throws Exception {
		parser.expect("(");
		// Parses the query between one pair of parentheses and wraps it as a FunctionCall.
		QueryStatement query = QueryParser.parseQuery(parser);
		parser.expect(")");
		return new FunctionCall(query);
	}

	/**
	 * CASE [operand] WHEN w THEN t ... [ELSE e] END, as CASE(operand or null, w, t, ..., e).
	 */
	private static FunctionCall parseCase(SqlParser parser, ParserContext context) throws Exception {
		parser.expect("CASE");
		ObjectList<Condition> operands = new ObjectList<Condition>();
		// A WHEN right after CASE stores null as the operand, which marks a searched CASE whose
		// WHEN values are tested for TRUE.
		operands.add(parser.current().equalsText("WHEN") ? null : parseExpression(parser, context));
		// At least one WHEN ... THEN pair is required.
		do {
			parser.expect("WHEN");
			operands.add(parseExpression(parser, context));
			parser.expect("THEN");
			operands.add(parseExpression(parser, context));
		} while (parser.current().equalsText("WHEN"));
		if (parser.accept("ELSE"))
			operands.add(parseExpression(parser, context));
		parser.expect("END");
		return new FunctionCall("CASE", operands);
	}

	private static FromItem qualifier(ObjectList<String> names, int count) {
		// Reads the last count names from the right: [a, b, c] with count 3 gives catalog a,
		// schema b, name c, while count 1 gives the name alone.
		return new FromItem(count > 2 ? names.get(count - 3) : null, count > 1 ? names.get(count - 2) : null, names.get(count - 1), null);
	}

	private static FunctionCall parseCall(SqlParser parser, ParserContext context, String name) throws Exception {
		parser.expect("(");
		ObjectList<Condition> operands = new ObjectList<Condition>();
		// TRIM is handed off before the generic argument loop because of its FROM syntax.
		if (name.equalsIgnoreCase("TRIM"))
			return parseTrim(parser, context, operands);
		if (parser.current().type != TokenType.Close) {
			do {
				// DISTINCT applies to one argument, which is wrapped in a DISTINCT call that the
				// aggregate code unwraps.
				if (parser.accept("DISTINCT")) {
					ObjectList<Condition> distinct = new ObjectList<Condition>();
					distinct.add(parseExpression(parser, context));
					operands.add(new FunctionCall("DISTINCT", distinct));
				} else {
					operands.add(parseExpression(parser, context));
				}
			} while (parser.accept(","));
		}
		parser.expect(")");
		return new FunctionCall(name.toUpperCase(), null, operands);
	}

	/**
	 * TRIM([LEADING|TRAILING|BOTH] [characters] FROM string), TRIM(string) and TRIM(mode, [characters,] string)
	 * as the call TRIM('mode', [characters,] string) that TrimFunction computes.
	 */
	private static FunctionCall parseTrim(SqlParser parser, ParserContext context, ObjectList<Condition> operands) throws Exception {
		// Without LEADING, TRAILING or BOTH, the mode is BOTH.
		String mode = "BOTH";
		Token token = parser.current();
		if (token.type == TokenType.Identifier && !token.quoted
				&& (token.equalsText("LEADING") || token.equalsText("TRAILING") || token.equalsText("BOTH"))) {
			mode = parser.next().text.toUpperCase();
			// The optional comma accepts the form TRIM(mode, ...).
			parser.accept(",");
		}
		operands.add(new LiteralOperand(ValueType.STRING, mode));
		// TRIM(FROM s) gives ['BOTH', s], TRIM(LEADING 'x' FROM s) gives ['LEADING', 'x', s], and
		// TRIM(s) gives ['BOTH', s].
		if (parser.accept("FROM")) {
			operands.add(parseExpression(parser, context));
		} else if (parser.current().type != TokenType.Close) {
			operands.add(parseExpression(parser, context));
			if (parser.accept("FROM"))
				operands.add(parseExpression(parser, context));
			// Further comma-separated arguments are appended in order, as in TRIM(mode,
			// characters, string).
			while (parser.accept(","))
				operands.add(parseExpression(parser, context));
		}
		parser.expect(")");
		return new FunctionCall("TRIM", null, operands);
	}
}
