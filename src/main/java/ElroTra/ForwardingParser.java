/*
 * Wraps a SqlStatementParser and relays each callback it raises to an optional ParserListener,
 * discarding the callback when no listener is set. The constructor registers this object as the
 * parser's callback and sets empty names, a timeout of 60, a max depth of 3 and case-insensitive
 * mode while the initializing flag is raised. parseText, parseRequest and lookupValue then run
 * parse or resolve and rethrow any ParseException unchecked as RuntimeWrappedException.
 */
package ElroTra;

public class ForwardingParser implements ParserCallback
{
	private SqlStatementParser parser = null;
	private ParserListener listener = null;

	public ForwardingParser()
	{
		this(null);
	}

	public ForwardingParser(ParserListener listener)
	{
		this(listener, null);
	}

	public ForwardingParser(ParserListener listener, Object owner)
	{
		this.listener = listener;
		try
		{
			// The owner defaults to this adapter when none is given.
			parser = new SqlStatementParser(this, (owner == null ? this : owner));
			parser.initializing = true;
			parser.setReadOnly(false);
			parser.setCatalog("");
			parser.setSchema("");
			parser.setTable("");
			parser.setBasePath("./");
			parser.setMode(0);
			parser.setCaseSensitive(false);
			parser.setCharset("");
			parser.setUser("");
			parser.setServer("");
			parser.setDatabase("");
			parser.setTimeout(60);
			parser.setMaxDepth(3);
			parser.setLocation("");
		}
		catch (ParseException x)
		{
			// nop
		}
		// If a setter throws, the remaining settings are skipped and the flag is still cleared
		// here.
		parser.initializing = false;
	}

	public void parseText(String text)
	{
		try
		{
			// A checked parse failure surfaces as an unchecked RuntimeWrappedException, so callers
			// need no throws clause.
			parser.parse(new EngineRequest(text));
		}
		catch (ParseException x)
		{
			throw new RuntimeWrappedException(x);
		}
	}

	public void parseRequest(int type, String first, String second, String sql)
	{
		try
		{
			parser.parse(new EngineRequest(type, first, second, sql));
		}
		catch (ParseException x)
		{
			throw new RuntimeWrappedException(x);
		}
	}

	public String lookupValue(String token)
	{
		try
		{
			// resolve's result is passed back as it is; a failure is wrapped the same way as in
			// parsing.
			return parser.resolve(token);
		}
		catch (ParseException x)
		{
			throw new RuntimeWrappedException(x);
		}
	}

	@Override
	public void onStatement(String kind, String table, String sql, String comment, boolean[] query, String[] columns, boolean[] readOnly, int[] parameterCount, String[] tables)
	{
		// Arrays such as query, readOnly, parameterCount, columns and tables are passed by
		// reference, so values the listener writes into them are seen by the parser.
		if (listener != null)
		{
			listener.onStatement(kind, table, sql, comment, query, columns, readOnly, parameterCount, tables);
		}
	}

	@Override
	public void onIdentifier(String name, int flags)
	{
		if (listener != null)
		{
			listener.onIdentifier(name, flags);
		}
	}

	@Override
	public void onExpression(String type, String left, String right, String operator, String alias, int depth, String function, String[] arguments, String text, int argumentCount)
	{
		if (listener != null)
		{
			listener.onExpression(type, left, right, operator, alias, depth, function, arguments, text, argumentCount);
		}
	}

	@Override
	public void onTable(int index, String name, String alias,
			String catalog, String schema, String qualifiedName, int tableCount,
			String server, long cutover, String database,
			boolean[] subquery)
	{
		if (listener != null)
		{
			// The subquery flag array is also shared by reference, and the ten other arguments
			// keep the parser's order.
			listener.onTable(index, name, alias, catalog, schema, qualifiedName, tableCount, server, cutover, database, subquery);
		}
	}

	@Override
	public void onCommand(int argumentCount, String procedure)
	{
		if (listener != null)
		{
			listener.onCommand(argumentCount, procedure);
		}
	}

	@Override
	public void onPair(int row, String column, String value)
	{
		if (listener != null)
		{
			listener.onPair(row, column, value);
		}
	}

	@Override
	public void onLiteral(int index, byte[] bytes, int length, String type)
	{
		if (listener != null)
		{
			// The byte buffer is handed over as it is, together with its separate length.
			listener.onLiteral(index, bytes, length, type);
		}
	}

	@Override
	public void onBinary(byte[] rgb, String prefix, String name, String longval, boolean[] isLong)
	{
		if (listener != null)
		{
			listener.onBinary(rgb, prefix, name, longval, isLong);
		}
	}

	@Override
	public void onSql(String sql)
	{
		if (listener != null)
		{
			listener.onSql(sql);
		}
	}

	@Override
	public void onMessage(int level, String[] fields, String tag, String msg, String rule, String filepath)
	{
		if (listener != null)
		{
			listener.onMessage(level, fields, tag, msg, rule, filepath);
		}
	}

	@Override
	public void onBlob(int hlimit, String piece, String lex, String line, String code, String comment, long cardinality, byte[] big)
	{
		if (listener != null)
		{
			listener.onBlob(hlimit, piece, lex, line, code, comment, cardinality, big);
		}
	}
}
