/*
 * Declares the callbacks a statement parser makes on a listener for the statement, identifiers,
 * expressions, tables, commands, name/value pairs, literals, binary data, SQL text, messages and
 * blobs. Every method returns void, so a listener keeps what it needs itself, and the interface
 * fixes no call order.
 */
package ElroTra;

// What a SqlStatementParser reports of a statement: the statement, its tables, expressions, names and values.
public interface ParserListener {
	void onStatement(String kind, String table, String sql, String comment, boolean[] query, String[] columns, boolean[] readOnly, int[] parameterCount, String[] tables);
	void onIdentifier(String name, int flags);
	void onExpression(String type, String left, String right, String operator, String alias, int depth, String functionName, String[] arguments, String text, int argumentCount);
	void onTable(int index, String name, String alias, String catalog, String schema, String qualifiedName, int tableCount, String server, long cutover, String database, boolean[] subquery);
	void onCommand(int argumentCount, String name);
	void onPair(int row, String column, String value);
	/**
	 * The length comes apart from the array, and nothing here ties it to bytes.length.
	 */
	void onLiteral(int index, byte[] bytes, int length, String type);
	void onBinary(byte[] rgb, String prefix, String name, String longval, boolean[] isLong);
	void onSql(String sql);
	void onMessage(int level, String[] fields, String tag, String msg, String rule, String filepath);
	void onBlob(int hlimit, String piece, String lex, String line, String code, String comment, long cardinality, byte[] big);
}
