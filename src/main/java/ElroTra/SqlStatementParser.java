/*
 * Parsing is one pass: parse() turns the request text into a tree, then statement() walks it and
 * fires the callback events, recursing through pairs(), expression() and operation(). The walk
 * reports in pre-order, so an expression's event comes before its operands' events, and a nested
 * statement's onStatement comes before the one for the statement that holds it. Two fields are
 * shared across the walk: literals numbers every literal and parameter for the whole parse, and
 * columns collects the names for the statement currently being walked. The set* calls must come
 * before parse(), because statement() and resolve() read those settings while the walk runs.
 */
package ElroTra;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// ForwardingParser's engine.
// parse() reads one statement with the project's SQL parser (MySQL dialect) and reports it: onSql with the
// text; onStatement with the kind, the table, the statement written back and the columns named; onTable for
// each table, with the catalog and schema set where it names none, and the server and database set;
// onExpression for each condition, operation and function call; onIdentifier for each column; onLiteral for
// each value (its bytes in the charset set) and parameter; onPair for each column or argument with its value;
// onCommand for a procedure call. A read-only parser refuses all but a query; sub-queries nest at most
// maxDepth deep. resolve() qualifies a table name with the catalog and schema set (the table set when empty).
public class SqlStatementParser {
	public boolean initializing;
	private final ParserCallback events;
	private final Object owner;
	private boolean readOnly;
	private boolean caseSensitive;
	private String catalog = "";
	private String schema = "";
	private String table = "";
	private String basePath = "";
	private String charset = "";
	private String user = "";
	private String server = "";
	private String database = "";
	private String location = "";
	private int mode;
	private int timeout;
	private int maxDepth;
	/**
	 * Running index given to onLiteral. It is reset to 0 by each parse() and is not reset for
	 * sub-queries, so numbering continues across nesting levels in the order the values are met.
	 */
	private int literals;
	/**
	 * Column names gathered for the current statement and reported by its onStatement; statement()
	 * saves and restores this list around each nested statement.
	 */
	private ObjectList<String> columns;

	public SqlStatementParser(ParserCallback events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setReadOnly(boolean v) { readOnly = v; }
	public void setCatalog(String v) { catalog = v; }
	public void setSchema(String v) { schema = v; }
	public void setTable(String v) { table = v; }
	public void setBasePath(String v) { basePath = v; }
	public void setMode(int v) { mode = v; }
	public void setCaseSensitive(boolean v) { caseSensitive = v; }
	public void setCharset(String v) { charset = v; }
	public void setUser(String v) { user = v; }
	public void setServer(String v) { server = v; }
	public void setDatabase(String v) { database = v; }
	public void setTimeout(int v) { timeout = v; }
	public void setMaxDepth(int v) { maxDepth = v; }
	public void setLocation(String v) { location = v; }

	public void parse(EngineRequest request) {
		// The text field is used when present; third is read only when text is null.
		String sql = request.text != null ? request.text : request.third;
		QueryRequest statement;
		try {
			statement = new SqlParser(sql, MySqlDialect.getInstance()).parse();
		} catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ParseException(e, SqlParser.SYNTAX_ERROR, ConfigUtils.getMessage(e));
		}
		// onSql fires only after the text parsed, and the counter is reset before the walk, so the
		// first literal of each parse gets index 0.
		events.onSql(sql);
		literals = 0;
		statement(statement, 0);
	}

	private void statement(QueryRequest statement, int depth) {
		String kind = statement instanceof QueryStatement ? "SELECT" : statement instanceof InsertStatement ? "INSERT"
				: statement instanceof UpdateStatement ? "UPDATE" : statement instanceof DeleteStatement ? "DELETE"
				: statement instanceof ExecStatement ? "EXEC" : statement.getClass().getSimpleName();
		// The read-only check runs at every depth, so a non-query statement nested anywhere in the
		// tree also throws.
		if (readOnly && !(statement instanceof QueryStatement))
			throw new ParseException(SqlParser.SYNTAX_ERROR, "The connection is read-only: " + kind + " is not allowed");
		// The top statement has depth 0, and each derived table or function sub-query adds 1. With
		// maxDepth 1, depths 0 and 1 pass and a sub-query inside a sub-query (depth 2) throws;
		// with the int default of 0, any sub-query throws.
		if (depth > maxDepth)
			throw new ParseException(SqlParser.SYNTAX_ERROR, "Sub-queries nest deeper than " + maxDepth);
		ObjectList<FromItem> tables = statement instanceof SelectStatement ? ((SelectStatement) statement).getFromTables()
				: new ObjectList<FromItem>();
		// Statements other than SELECT contribute only their single target table, and only when it
		// is present.
		if (!(statement instanceof SelectStatement) && statement.getTable() != null)
			tables.add(statement.getTable());
		// The outer list is kept so that columns named inside a sub-query are reported with the
		// sub-query, not mixed into the enclosing statement; it is restored at the end.
		ObjectList<String> outer = columns;
		columns = new ObjectList<String>();
		if (statement instanceof SelectStatement) {
			for (Object item : statement.getItems())
				expression((Condition) item, depth);
			for (JoinClause join : ((SelectStatement) statement).getClauses())
				expression(join.getCondition(), depth);
		} else if (statement instanceof InsertStatement) {
			ObjectList<ObjectList<AttributeOperand>> rows = ((InsertStatement) statement).getRows();
			// The row index is passed to pairs() so that onPair and onIdentifier can tell apart
			// the rows of a multi-row INSERT, numbered from 0.
			for (int i = 0; i < rows.size(); i++)
				pairs(i, rows.get(i), depth);
		} else if (statement instanceof UpdateStatement) {
			pairs(0, ((UpdateStatement) statement).getValues(), depth);
		} else if (statement instanceof ExecStatement) {
			ExecStatement exec = (ExecStatement) statement;
			// onCommand fires before the argument pairs, carrying the argument count.
			events.onCommand(exec.getArguments().size(), exec.getName());
			pairs(0, exec.getArguments(), depth);
		}
		// The WHERE condition, and then HAVING for a SELECT, are walked after the items or values,
		// so their column names follow those in the columns list.
		expression(statement.getCondition(), depth);
		if (statement instanceof SelectStatement)
			expression(((SelectStatement) statement).getHaving(), depth);
		String sql;
		// If writing the statement back fails, the walk still goes on and onStatement receives
		// null as the SQL text.
		try {
			sql = statement.toSql();
		} catch (Exception e) {
			sql = null;
		}
		String[] names = new String[tables.size()];
		for (int i = 0; i < tables.size(); i++) {
			FromItem t = tables.get(i);
			names[i] = t.getName();
			// Tables without their own catalog or schema get the configured ones. The resolved
			// name is built from the table's own parts and then completed by resolve(). Example:
			// catalog "c", schema "s", table "orders" with no parts gives "c.s.orders"; a table
			// written "x.orders" gives "c.x.orders".
			events.onTable(i, t.getName(), t.getAlias(), empty(t.getCatalog()) ? catalog : t.getCatalog(),
					empty(t.getSchema()) ? schema : t.getSchema(), t.getName() == null ? null : resolve((empty(t.getCatalog()) ? "" : t.getCatalog() + ".") + (empty(t.getSchema()) ? "" : t.getSchema() + ".") + t.getName()),
					tables.size(), server, 0L, database, new boolean[] { t.isSubquery() });
			// A derived table's source is walked after its onTable at depth + 1, so its whole
			// event sequence, including its own onStatement, appears inside the outer statement's
			// events.
			if (t.getSource() != null)
				statement(t.getSource(), depth + 1);
		}
		// onStatement fires last for each statement. The first table's name serves as the main
		// table, or null when the statement has none.
		events.onStatement(kind, names.length > 0 ? names[0] : null, sql, null, new boolean[] { statement instanceof QueryStatement },
				columns.toArray(new String[0]), new boolean[] { readOnly }, new int[] { statement.getParameters().size() }, names);
		columns = outer;
	}

	private void pairs(int row, ObjectList<AttributeOperand> values, int depth) {
		for (AttributeOperand value : values) {
			if (value.getName() != null) {
				columns.add(value.getName());
				events.onIdentifier(value.getName(), row);
			}
			// onPair fires even when the value has no column name, with the operand's text as the
			// value.
			events.onPair(row, value.getName(), String.valueOf(value.getOperand()));
			expression(value.getOperand(), depth);
		}
	}

	/**
	 * Dispatches on the node type. A null condition, or a node of a type not listed here and
	 * without a value, produces no event.
	 */
	private void expression(Condition c, int depth) {
		if (c == null)
			return;
		if (c instanceof BinaryCondition) {
			BinaryCondition b = (BinaryCondition) c;
			operation(c, b.getOperator().name().toUpperCase(), b.getLeft(), b.getRight(), null, depth);
		} else if (c instanceof ComparisonCondition) {
			ComparisonCondition b = (ComparisonCondition) c;
			operation(c, "COMPARISON", b.getLeft(), b.getRight(), ComparisonCondition.operatorText(b.getOperator()), depth);
		} else if (c instanceof BinaryPairNode) {
			BinaryPairNode b = (BinaryPairNode) c;
			operation(c, "OPERATION", b.getLeft(), b.getRight(), b.getOperator(), depth);
		} else if (c instanceof RangeCondition) {
			RangeCondition r = (RangeCondition) c;
			operation(c, "BETWEEN", r.getOperand(), r.getRange(), r.isNegated() ? "NOT BETWEEN" : "BETWEEN", depth);
		} else if (c instanceof NegatedCondition) {
			operation(c, "NOT", ((NegatedCondition) c).getOperand(), null, "NOT", depth);
		} else if (c instanceof ValueList) {
			for (Condition value : ((ValueList) c).getValues())
				expression(value, depth);
		} else if (c instanceof FunctionCall) {
			FunctionCall f = (FunctionCall) c;
			// A function that wraps a sub-query fires no FUNCTION event; only the nested statement
			// is walked, one level deeper.
			if (f.getSubquery() != null) {
				statement(f.getSubquery(), depth + 1);
				return;
			}
			ObjectList<Condition> args = f.getArguments();
			String[] texts = new String[args.size()];
			for (int i = 0; i < texts.length; i++)
				texts[i] = String.valueOf(args.get(i));
			events.onExpression("FUNCTION", null, null, null, f.getAlias(), depth, f.getFunctionName(), texts, c.toString(), args.size());
			for (Condition arg : args)
				expression(arg, depth);
		} else if (c instanceof AttributeOperand) {
			AttributeOperand a = (AttributeOperand) c;
			// An attribute carrying an operand stands for that operand and is walked through; only
			// a bare attribute is a column reference.
			if (a.getOperand() != null) {
				expression(a.getOperand(), depth);
			} else {
				columns.add(a.getName());
				// The second argument here is the nesting depth, whereas pairs() passes the row
				// index in the same position.
				events.onIdentifier(a.getName(), depth);
			}
		} else if (c instanceof ParameterMarker) {
			// Parameter names are always encoded as UTF-8, whatever charset is set.
			byte[] name = ((ParameterMarker) c).getName().getBytes(StandardCharsets.UTF_8);
			events.onLiteral(literals++, name, name.length, "PARAMETER");
		} else if (c.getValue() != null) {
			TypedValue value = c.getValue();
			// A NULL literal is reported as zero bytes. Other values are encoded in the set
			// charset, or UTF-8 when none is set; an unknown charset name makes Charset.forName
			// throw.
			byte[] bytes = value.isNull() ? new byte[0] : value.asString("").getBytes(empty(charset) ? StandardCharsets.UTF_8 : Charset.forName(charset));
			events.onLiteral(literals++, bytes, bytes.length, value.getType().name());
		}
	}

	/**
	 * The event for the operation comes first, then the left and right sides are walked, so a
	 * parent's event always precedes its children's.
	 */
	private void operation(Condition c, String type, Condition left, Condition right, String operator, int depth) {
		events.onExpression(type, String.valueOf(left), right == null ? null : String.valueOf(right), operator, null, depth, null, null, c.toString(), 0);
		expression(left, depth);
		expression(right, depth);
	}

	/**
	 * Missing leading parts are filled from catalog and schema, in that order. One part "t" gives
	 * "c.s.t"; two parts "x.t" give "c.x.t" (only the catalog is added); three or more parts are
	 * returned unchanged. An empty default is skipped, so with no schema "t" becomes "c.t".
	 */
	public String resolve(String token) {
		String name = empty(token) ? table : token;
		String[] parts = name.split("\\.");
		String[] defaults = { catalog, schema };
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < 3 - parts.length; i++)
			if (!empty(defaults[i]))
				out.append(defaults[i]).append('.');
		return out.append(name).toString();
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}
