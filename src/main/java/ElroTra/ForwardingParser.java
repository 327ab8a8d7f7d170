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
		parser.initializing = false;
	}

	public void parseText(String text)
	{
		try
		{
			parser.parse(new SqlRequest(text));
		}
		catch (ParseException x)
		{
			throw new RuntimeWrappedException(x);
		}
	}

	public void parseRequest(int allFlags, String setTables, String setOptions, String sql)
	{
		try
		{
			parser.parse(new SqlRequest(allFlags, setTables, setOptions, sql));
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
			return parser.resolve(token);
		}
		catch (ParseException x)
		{
			throw new RuntimeWrappedException(x);
		}
	}

	@Override
	public void onStatement(String piece, String lex, String code, String comment, boolean[] flags, String[] vals, boolean[] bools, int[] ints, String[] strings)
	{
		if (listener != null)
		{
			listener.onStatement(piece, lex, code, comment, flags, vals, bools, ints, strings);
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
	public void onExpression(String type, String card, String in, String comparator, String alias, int ug, String aggrobj, String[] when0, String order, int conv)
	{
		if (listener != null)
		{
			listener.onExpression(type, card, in, comparator, alias, ug, aggrobj, when0, order, conv);
		}
	}

	@Override
	public void onTable(int hlimit, String base, String alias,
			String from, String subclause, String id, int card,
			String union, long cutover, String denser,
			boolean[] js)
	{
		if (listener != null)
		{
			listener.onTable(hlimit, base, alias, from, subclause, id, card, union, cutover, denser, js);
		}
	}

	@Override
	public void onCommand(int length, String commandLine)
	{
		if (listener != null)
		{
			listener.onCommand(length, commandLine);
		}
	}

	@Override
	public void onPair(int hlimit, String left, String right)
	{
		if (listener != null)
		{
			listener.onPair(hlimit, left, right);
		}
	}

	@Override
	public void onLiteral(int hlimit, byte[] chars, int size, String type)
	{
		if (listener != null)
		{
			listener.onLiteral(hlimit, chars, size, type);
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
