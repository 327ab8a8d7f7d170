/*
 * Turns one SQL statement into DynamoDB key and filter expressions, pushing each finding to the
 * ParserHandler as it goes. resolveName() drives the work: it flattens the WHERE into its
 * top-level AND terms, chooses the hash-key term and the range-key term, and then translates the
 * terms in order. translate() recurses through a term and calls name() and value(), which draw
 * placeholder numbers from the names map and the values list; resolveName() resets both on every
 * call. The part field tells value() which term it is serving. Placeholders are numbered in
 * translation order, so one call's #n and :v indices run on across all terms.
 */
package ElroTra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// ForwardingHandler's engine.
// resolveName() reads a statement with the project's SQL parser and splits its WHERE as a DynamoDB Query
// would. It asks the listener for the table's keys: onTableDefinition fills the hash key name into the
// first array and the range key name into the second. Of the ANDed conditions, an equality on the hash key
// and one condition on the range key (=, <, <=, >, >=, BETWEEN, LIKE 'x%' as begins_with) make the
// KeyConditionExpression (onKeyCondition); any other condition on a key cannot go in a FilterExpression and
// is reported by onKeyFilter; conditions on other columns make the FilterExpression (onColumnFilter). With
// no equality on the hash key there is no key condition and every condition on a key is a key filter.
// Names are written as #n placeholders (onAlias), values as :v placeholders (onTypedValue); onExpression
// reports the KeyConditionExpression (type 0) and the FilterExpression (type 1); LIMIT, OFFSET and a
// descending ORDER BY on the range key end in onLimit. A condition with no DynamoDB form is an error when
// strict, else onExpression reports it (type 2) as left to the reader. analyze reports each comparison by
// onComparison. Returns the KeyConditionExpression.
public class KeyConditionParser {
	public boolean initializing;
	private final ParserHandler events;
	private final Object owner;
	private boolean strict;
	private int defaultOperator;
	private int queryType;
	private boolean analyze;
	private int level;
	private Map<String, String> names;
	private List<String> values;
	private int part;

	public KeyConditionParser(ParserHandler events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setStrict(boolean v) { strict = v; }
	public void setDefaultOperator(int v) { defaultOperator = v; }
	public void setQueryType(int v) { queryType = v; }
	public void setAnalyze(boolean v) { analyze = v; }
	public void setLevel(int v) { level = v; }

	/**
	 * A ParseException from the SQL parser passes through unchanged; any other failure is wrapped
	 * as a syntax error.
	 */
	public String resolveName(String sql) {
		QueryRequest statement;
		try {
			statement = new SqlParser(sql, MySqlDialect.getInstance()).parse();
		} catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ParseException(e, SqlParser.SYNTAX_ERROR, ConfigUtils.getMessage(e));
		}
		Condition where = statement.getCondition();
		// One-element arrays serve as out-parameters for the listener. If it leaves hash[0] null,
		// isKeyCondition rejects every term, so no key condition is built.
		String[] hash = new String[1];
		String[] range = new String[1];
		events.onTableDefinition(statement.getTableName(), where == null ? null : where.toString(), sql, new int[1], hash, range, new String[1]);
		List<Condition> parts = new ArrayList<Condition>();
		if (where != null) {
			events.onWhere(where.toString());
			// Only the top-level AND terms are separated; each term is translated and reported on
			// its own.
			conjuncts(where, parts);
		}
		// Fresh on each call, so numbering restarts at #n0 and :v0.
		names = new LinkedHashMap<String, String>();
		values = new ArrayList<String>();
		int hashAt = -1;
		int rangeAt = -1;
		// The first hash-key equality wins. With pk as the hash key, "pk = 1 AND pk = 2" gives
		// hashAt 0, and the second term goes to onKeyFilter.
		for (int i = 0; i < parts.size() && hashAt < 0; i++)
			if (isKeyCondition(parts.get(i), hash[0], false))
				hashAt = i;
		// The range term is looked for only once a hash term exists, and never at the hash term's
		// own index.
		for (int i = 0; i < parts.size() && hashAt >= 0 && rangeAt < 0; i++)
			if (i != hashAt && isKeyCondition(parts.get(i), range[0], true))
				rangeAt = i;
		StringBuilder key = new StringBuilder();
		StringBuilder filter = new StringBuilder();
		// part is a field rather than a local so that value() can tag each onTypedValue call with
		// the term's index.
		for (part = 0; part < parts.size(); part++) {
			Condition c = parts.get(part);
			// Values added while translating this term occupy values[first..], which the subList
			// below picks out.
			int first = values.size();
			String text = translate(c);
			if (text == null) {
				if (strict)
					throw new ParseException(SqlParser.SYNTAX_ERROR, "The condition " + c + " has no DynamoDB form");
				events.onExpression(c.toString(), 2, new boolean[] { false });
				continue;
			}
			List<String> columns = new ArrayList<String>();
			columns(c, columns);
			// The first plain column found scanning left to right, or null when the term names
			// none.
			String column = columns.isEmpty() ? null : columns.get(0);
			String[] given = values.subList(first, values.size()).toArray(new String[0]);
			if (part == hashAt || part == rangeAt) {
				key.append(key.length() > 0 ? " AND " : "").append(text);
				String[] placeholders = new String[given.length];
				// These rebuild the placeholders value() gave this term: a BETWEEN term with first
				// = 2 gets :v2 and :v3.
				for (int i = 0; i < given.length; i++)
					placeholders[i] = ":v" + (first + i);
				// names.get(column) returns the #n alias that translate() registered for the
				// column.
				events.onKeyCondition(column, operator(c), text, part == rangeAt, new String[] { names.get(column) }, placeholders, new int[] { part }, given);
			} else if (columns.contains(hash[0]) || columns.contains(range[0])) {
				events.onKeyFilter(column, text, false, new int[] { part }, given);
			} else {
				filter.append(filter.length() > 0 ? " AND " : "").append(text);
				events.onColumnFilter(column, text, true, new int[] { part }, given);
			}
		}
		// The key text is "" when no hash term was found, and the flag is then false.
		events.onExpression(key.toString(), 0, new boolean[] { hashAt >= 0 });
		events.onExpression(filter.toString(), 1, new boolean[] { filter.length() > 0 });
		if (statement instanceof QueryStatement) {
			QueryStatement query = (QueryStatement) statement;
			boolean descending = false;
			// Only an ORDER BY item that is the bare range-key column marked DESC counts; other
			// items are ignored.
			for (ProjectionItem item : query.getOrderBy())
				descending |= isColumn(item.getExpression(), range[0]) && "DESC".equalsIgnoreCase(item.getSortOrder());
			Condition limit = query.getRowLimit();
			if (limit != null || descending) {
				TypedValue count = limit == null ? null : limit.getValue();
				// The count is the LIMIT value parsed as an int, or -1 without a LIMIT; "ORDER BY
				// sk DESC" alone, with sk as the range key, still reports descending with a count
				// of -1.
				events.onLimit(limit == null ? null : limit.toString(), query.getRowOffset() == null ? null : query.getRowOffset().toString(),
						descending, new int[] { count == null ? -1 : Integer.parseInt(count.asString("-1")) }, new String[] { range[0] });
			}
		}
		return key.toString();
	}

	/**
	 * "a = 1 AND (b = 2 OR c = 3)" yields two terms, and the OR stays whole.
	 */
	private static void conjuncts(Condition c, List<Condition> parts) {
		if (c instanceof BinaryCondition && ((BinaryCondition) c).getOperator() == LogicalOperator.And) {
			conjuncts(((BinaryCondition) c).getLeft(), parts);
			conjuncts(((BinaryCondition) c).getRight(), parts);
		} else {
			parts.add(c);
		}
	}

	private static boolean isColumn(Condition c, String name) {
		// Only an unqualified attribute with no operand matches, and the name comparison is
		// case-sensitive.
		return c instanceof AttributeOperand && ((AttributeOperand) c).getOperand() == null && ((AttributeOperand) c).getName().equals(name);
	}

	private static boolean isValue(Condition c) {
		// Only parameter markers and literals count as values, so a comparison between two columns
		// never becomes a key condition.
		return c instanceof ParameterMarker || c instanceof LiteralOperand;
	}

	// an equality on the hash key; on the range key also <, <=, >, >=, BETWEEN and a prefix LIKE
	private static boolean isKeyCondition(Condition c, String key, boolean range) {
		if (key == null)
			return false;
		if (c instanceof RangeCondition) {
			RangeCondition r = (RangeCondition) c;
			// BETWEEN is allowed only on the range key, only when not negated, and only when both
			// bounds are values.
			return range && !r.isNegated() && isColumn(r.getOperand(), key) && isValue(r.getRange().getLeft()) && isValue(r.getRange().getRight());
		}
		if (!(c instanceof ComparisonCondition))
			return false;
		ComparisonCondition b = (ComparisonCondition) c;
		// The column must be on the left: "pk = 1" qualifies, "1 = pk" does not.
		if (!isColumn(b.getLeft(), key) || !isValue(b.getRight()))
			return false;
		switch (b.getOperator()) {
		case EQUAL:
			return true;
		case BIGGER: case BIGGER_EQUAL: case SMALLER: case SMALLER_EQUAL:
			return range;
		case LIKE:
			return range && "begins_with".equals(operator(c));
		default:
			return false;
		}
	}

	/**
	 * Returns the operator text used in the expression, with LIKE patterns mapped to the DynamoDB
	 * function they correspond to.
	 */
	private static String operator(Condition c) {
		if (c instanceof RangeCondition)
			return "BETWEEN";
		if (!(c instanceof ComparisonCondition))
			return c.getClass().getSimpleName();
		ComparisonCondition b = (ComparisonCondition) c;
		if (b.getOperator() == ComparisonOperator.LIKE && b.getValue() != null) {
			String pattern = b.getValue().asString("");
			String inner = pattern.length() > 0 ? pattern.substring(0, pattern.length() - 1) : "";
			// 'ab%' leaves the inner text 'ab' with no wildcards, giving begins_with; '%' alone
			// also qualifies, with an empty prefix.
			if (pattern.endsWith("%") && inner.indexOf('%') < 0 && inner.indexOf('_') < 0)
				return "begins_with";
			// For '%ab%' the inner text is '%ab', whose remainder after the first character, 'ab',
			// has no further '%'.
			if (pattern.length() > 1 && pattern.startsWith("%") && pattern.endsWith("%") && inner.substring(1).indexOf('%') < 0 && inner.indexOf('_') < 0)
				return "contains";
		}
		// Every other operator, including LIKE with any other pattern shape, keeps the parser's
		// own operator text.
		return ComparisonCondition.operatorText(b.getOperator());
	}

	/**
	 * Collects the columns left to right, repeats included; literals, lists and other nodes add
	 * nothing.
	 */
	private static void columns(Condition c, List<String> out) {
		if (c instanceof AttributeOperand && ((AttributeOperand) c).getOperand() == null) {
			out.add(((AttributeOperand) c).getName());
		} else if (c instanceof BinaryCondition) {
			columns(((BinaryCondition) c).getLeft(), out);
			columns(((BinaryCondition) c).getRight(), out);
		} else if (c instanceof ComparisonCondition) {
			columns(((ComparisonCondition) c).getLeft(), out);
			columns(((ComparisonCondition) c).getRight(), out);
		} else if (c instanceof RangeCondition) {
			columns(((RangeCondition) c).getOperand(), out);
		} else if (c instanceof NegatedCondition) {
			columns(((NegatedCondition) c).getOperand(), out);
		}
	}

	// the condition in DynamoDB's expression syntax, or null when it has none
	private String translate(Condition c) {
		if (c instanceof BinaryCondition) {
			BinaryCondition b = (BinaryCondition) c;
			String left = translate(b.getLeft());
			String right = translate(b.getRight());
			if (left == null || right == null)
				return null;
			// Both sides must translate. Any operator other than Or is written as AND, and the
			// result is parenthesised.
			return "(" + left + (b.getOperator() == LogicalOperator.Or ? " OR " : " AND ") + right + ")";
		}
		if (c instanceof NegatedCondition) {
			String inner = translate(((NegatedCondition) c).getOperand());
			return inner == null ? null : "NOT (" + inner + ")";
		}
		if (c instanceof RangeCondition) {
			RangeCondition r = (RangeCondition) c;
			// The name is taken before the bounds, so the alias is registered before the :v
			// placeholders.
			String name = name(r.getOperand());
			String low = value(r.getRange().getLeft(), null);
			String high = value(r.getRange().getRight(), null);
			if (name == null || low == null || high == null)
				return null;
			String text = name + " BETWEEN " + low + " AND " + high;
			return r.isNegated() ? "NOT (" + text + ")" : text;
		}
		if (!(c instanceof ComparisonCondition))
			return null;
		ComparisonCondition b = (ComparisonCondition) c;
		String name = name(b.getLeft());
		// A comparison with a quantifier has no DynamoDB form.
		if (name == null || b.getQuantifier() != null)
			return null;
		// Fires before the right side is checked, so comparisons that later return null are
		// reported too. name() returned non-null here, so the left side is an AttributeOperand.
		if (analyze)
			events.onComparison(ComparisonCondition.operatorText(b.getOperator()), ((AttributeOperand) b.getLeft()).getName(), String.valueOf(b.getRight()), new String[] { c.toString() });
		Condition right = b.getRight();
		String op = operator(c);
		switch (b.getOperator()) {
		case EQUAL: case NOT_EQUAL: case BIGGER: case BIGGER_EQUAL: case SMALLER: case SMALLER_EQUAL:
			// A column on the right is written by its alias: "a = b" becomes "#n0 = #n1".
			String other = right instanceof AttributeOperand ? name(right) : value(right, null);
			return other == null ? null : name + " " + op + " " + other;
		case IS: case IS_NOT:
			// Only IS NULL and IS NOT NULL translate, into attribute_not_exists and
			// attribute_exists.
			if (right == null || right.getValue() == null || !right.getValue().isNull())
				return null;
			return (b.getOperator() == ComparisonOperator.IS ? "attribute_not_exists(" : "attribute_exists(") + name + ")";
		case LIKE:
			String pattern = right.getValue() == null ? null : right.getValue().asString(null);
			if (pattern == null)
				return null;
			if (op.equals("begins_with"))
				return "begins_with(" + name + ", " + value(right, pattern.substring(0, pattern.length() - 1)) + ")";
			if (op.equals("contains"))
				return "contains(" + name + ", " + value(right, pattern.substring(1, pattern.length() - 1)) + ")";
			// A pattern with no wildcard becomes an equality, so LIKE 'ab' gives "#n0 = :v0"; any
			// other shape has no form.
			return pattern.indexOf('%') < 0 && pattern.indexOf('_') < 0 ? name + " = " + value(right, null) : null;
		case IN: case NOT_IN:
			// Every item of the list must be a parameter marker or a literal; one other item makes
			// the whole IN untranslatable.
			if (!(right instanceof ValueList))
				return null;
			StringBuilder list = new StringBuilder();
			for (Condition item : ((ValueList) right).getValues()) {
				String v = value(item, null);
				if (v == null)
					return null;
				list.append(list.length() > 0 ? ", " : "").append(v);
			}
			String text = name + " IN (" + list + ")";
			return b.getOperator() == ComparisonOperator.IN ? text : "NOT (" + text + ")";
		default:
			return null;
		}
	}

	private String name(Condition c) {
		if (!(c instanceof AttributeOperand) || ((AttributeOperand) c).getOperand() != null)
			return null;
		String column = ((AttributeOperand) c).getName();
		if (!names.containsKey(column)) {
			// A column gets the next alias the first time it appears and is reported once: a, b, a
			// gives #n0, #n1, #n0.
			names.put(column, "#n" + names.size());
			events.onAlias(column, names.get(column));
		}
		return names.get(column);
	}

	// a placeholder for the value (text in its place when given)
	private String value(Condition c, String text) {
		String type;
		if (c instanceof ParameterMarker) {
			type = "PARAMETER";
			text = ((ParameterMarker) c).getName();
		} else if (c instanceof LiteralOperand) {
			TypedValue v = c.getValue();
			// Literal types other than string, number and boolean map to "NULL".
			type = v.getType() == ValueType.STRING ? "S" : v.getType() == ValueType.NUMBER ? "N" : v.getType() == ValueType.BOOLEAN ? "BOOL" : "NULL";
			text = text != null ? text : v.asString(null);
		} else {
			return null;
		}
		// The placeholder index equals the value's position in values, which is how resolveName
		// recovers each term's placeholders.
		String placeholder = ":v" + values.size();
		values.add(text);
		events.onTypedValue(text, type, values.size() - 1, part, placeholder);
		return placeholder;
	}
}
