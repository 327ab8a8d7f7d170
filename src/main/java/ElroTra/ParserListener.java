package ElroTra;

// What a SqlStatementParser reports of a statement: the statement, its tables, expressions, names and values.
public interface ParserListener {
	void onStatement(String piece, String lex, String code, String comment, boolean[] flags, String[] vals, boolean[] bools, int[] ints, String[] strings);
	void onIdentifier(String name, int flags);
	void onExpression(String type, String card, String in, String comparator, String alias, int ug, String aggrobj, String[] when0, String order, int conv);
	void onTable(int hlimit, String base, String alias, String from, String subclause, String id, int card, String union, long cutover, String denser, boolean[] js);
	void onCommand(int length, String commandLine);
	void onPair(int hlimit, String left, String right);
	void onLiteral(int hlimit, byte[] chars, int size, String type);
	void onBinary(byte[] rgb, String prefix, String name, String longval, boolean[] isLong);
	void onSql(String sql);
	void onMessage(int level, String[] fields, String tag, String msg, String rule, String filepath);
	void onBlob(int hlimit, String piece, String lex, String line, String code, String comment, long cardinality, byte[] big);
}
