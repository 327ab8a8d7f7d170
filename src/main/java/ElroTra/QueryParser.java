/*
 * Recursive descent over the parser's tokens. parseQuery reads one term and folds each following
 * UNION [ALL], EXCEPT or INTERSECT into a left-nested CompoundQuery, then attaches ORDER BY, LIMIT
 * and OFFSET to the outermost result. parseTerm recurses for a parenthesised query and otherwise
 * reads a SELECT block. parseItem and parseAlias read each select entry.
 */
package ElroTra;

/**
 * Parses queries: SELECT blocks and their set operations, ORDER BY and LIMIT/OFFSET.
 */
public final class QueryParser {

	private QueryParser() {
	}

	/**
	 * Parses the query at the parser's position into a request.
	 */
	public static ExecuteRequest parseSelect(SqlParser parser) throws Exception {
		QueryStatement query = parseQuery(parser);
		return ExecuteRequest.create(query, parser.parameters, parser.getContext());
	}

	static QueryStatement parseQuery(SqlParser parser) throws Exception {
		ParserContext context = parser.getContext();
		QueryStatement query = parseTerm(parser);
		while (true) {
			String operator;
			if (parser.accept("UNION"))
				operator = parser.accept("ALL") ? "UNION ALL" : "UNION";
			else if (parser.accept("EXCEPT"))
				operator = "EXCEPT";
			else if (parser.accept("INTERSECT"))
				operator = "INTERSECT";
			else
				break;
			// All four operators bind equally, so A UNION B EXCEPT C becomes
			// CompoundQuery(CompoundQuery(A, UNION, B), EXCEPT, C).
			query = new CompoundQuery(query, operator, parseTerm(parser));
		}
		if (parser.accept("ORDER")) {
			parser.expect("BY");
			do {
				Condition expression = ExpressionParser.parseExpression(parser, context);
				String order = null;
				// The current token is checked before it is consumed, so when no direction is
				// given, order stays null.
				if (parser.current().equalsText("ASC") || parser.current().equalsText("DESC"))
					order = parser.next().text.toUpperCase();
				query.getOrderBy().add(new ProjectionItem(expression, null, order, false));
			} while (parser.accept(","));
		}
		if (parser.accept("LIMIT")) {
			Condition first = ExpressionParser.parseExpression(parser, context);
			// In the "LIMIT a, b" form, LIMIT 10, 20 makes 10 the offset and 20 the limit.
			if (parser.accept(",")) {
				query.setRowOffset(first);
				first = ExpressionParser.parseExpression(parser, context);
			}
			query.setRowLimit(first);
		}
		// A later OFFSET replaces any offset taken from the comma form.
		if (parser.accept("OFFSET"))
			query.setRowOffset(ExpressionParser.parseExpression(parser, context));
		return query;
	}

	private static QueryStatement parseTerm(SqlParser parser) throws Exception {
		if (parser.accept("(")) {
			QueryStatement query = parseQuery(parser);
			parser.expect(")");
			return query;
		}
		ParserContext context = parser.getContext();
		parser.expect("SELECT");
		SelectStatement select = new SelectStatement();
		if (parser.accept("DISTINCT"))
			select.setDistinct(true);
		else
			parser.accept("ALL");
		// TOP uses parsePrimary rather than parseExpression, so only a primary follows it.
		if (parser.accept("TOP"))
			select.setTopClause(ExpressionParser.parsePrimary(parser, context));
		do {
			select.getAttributes().add(parseItem(parser, context));
		} while (parser.accept(","));
		if (parser.accept("FROM")) {
			TableReference reference = new TableReference(parser);
			reference.advance();
			FromItem from = reference.getTable();
			FromItem last = from;
			while (parser.accept(",")) {
				reference.advance();
				// Walks to the end of the join chain so that each comma-separated table is
				// appended as a CROSS join; FROM a, b, c gives a CROSS b CROSS c.
				while (last.getJoin() != null)
					last = last.getJoin().getRight();
				last.setJoin(new JoinClause(JoinType.CROSS, reference.getTable(), null, false, false));
			}
			select.setFrom(from);
		}
		if (parser.accept("WHERE"))
			select.setWhere(ExpressionParser.parseCondition(parser, context));
		if (parser.accept("GROUP")) {
			parser.expect("BY");
			do {
				select.getGroupBy().add(ExpressionParser.parseExpression(parser, context));
			} while (parser.accept(","));
		}
		if (parser.accept("HAVING"))
			select.setHaving(ExpressionParser.parseCondition(parser, context));
		return select;
	}

	private static AttributeRef parseItem(SqlParser parser, ParserContext context) throws Exception {
		Condition expression = ExpressionParser.parseExpression(parser, context);
		String alias = parseAlias(parser);
		// An attribute reference is returned itself and takes the alias. An aliased literal, or
		// any other expression, is wrapped in a ListValue that carries the alias.
		if (expression instanceof AttributeRef && !(expression instanceof LiteralValue && alias != null)) {
			AttributeRef item = (AttributeRef) expression;
			if (alias != null)
				item.setAlias(alias);
			return item;
		}
		return new ListValue(alias, expression);
	}

	/**
	 * Parses "[AS] alias" if present.
	 */
	static String parseAlias(SqlParser parser) {
		if (parser.accept("AS"))
			return parser.next().text;
		Token token = parser.current();
		// && binds tighter than ||, so a non-reserved identifier, or any string token, is taken as
		// an alias without AS.
		if (token.type == TokenType.Identifier && !ExpressionParser.isReserved(token) || token.type == TokenType.Str)
			return parser.next().text;
		return null;
	}
}
