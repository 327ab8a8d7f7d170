/*
 * Declares the callbacks a parser makes on a handler as it works through a WHERE clause:
 * comparisons, key conditions and filters, values, labels, operators, select elements, table
 * definitions, aliases and function calls. Every method returns void, so a handler can only
 * collect or act on what it is passed, and any result must be read from the handler afterwards.
 * The interface sets no order of calls; whoever calls it decides that. ParserHandler extends it
 * with no members of its own, so one implementation serves both types.
 */
package ElroTra;

// What a KeyConditionParser reports while it splits a WHERE clause into a DynamoDB Query's key condition and filter.
public interface ParserEventHandler {
	void onComparison(String operator, String column, String value, String[] args);
	void onWhere(String where);
	void onExpression(String expression, int type, boolean[] context);
	void onColumnCondition(String columnName, String columnType, String keyCond, boolean queryFilter, int[] Columns, String[] existsArgs);
	void onColumnFilter(String columnName, String expression, boolean queryFilter, int[] parts, String[] values);
	void onKeyCondition(String columnName, String operator, String expression, boolean range, String[] nameAliases, String[] placeholders, int[] parts, String[] values);
	void onKeyFilter(String columnName, String expression, boolean queryFilter, int[] parts, String[] values);
	void onValue(String value);
	/**
	 * Unlike onValue, which passes only the text, this passes the type, index, part and
	 * placeholder along with the value.
	 */
	void onTypedValue(String value, String type, int index, int part, String placeholder);
	void onResultCount(String resultCount, int count, String groupBy);
	void onLimit(String limit, String offset, boolean descending, int[] limits, String[] rangeKey);
	void onLabel(String labelRef, String labelType, long returnToken, boolean op, String[] operatorMeta, int[] info, String[] labelValues);
	void onLabelComparison(String operator, String labelName, boolean op, String[] operatorMeta, int[] info, String[] labelValues);
	void onLabelOperator(String operator, String labelName, boolean op, String[] operatorMeta, int[] info, String[] labelValues);
	void onTranslatedCondition(String attr, String antlrOperator, String antlrTranslation, boolean inverse, int[] attrPassedThroughHMgr, String[] instructions);
	void onTypedLabel(String labelRef, String labelType, long returnToken, boolean op, boolean isKeyword, boolean returnKeyword, String[] operatorMeta, int[] info, String[] labelValues);
	void onOperator(String operator, int rvalue, String lvalue, String OperatorAfterMigration);
	/**
	 * Takes the same first three arguments as onOperator, without the fourth.
	 */
	void onSimpleOperator(String operator, int rvalue, String lvalue);
	void onSelectElement(String curSelectListElement, byte[] negate, String functionName, String filter, String useDateFormat, boolean[] terminalParsable);
	void onTableDefinition(String table, String where, String sql, int[] metadataOperator, String[] hashKey, String[] rangeKey, String[] queryPrefix);
	void onAlias(String name, String alias);
	/**
	 * Has the same arguments as onAlias, plus an index.
	 */
	void onIndexedAlias(String name, String alias, int index);
	void onBinaryValue(String name, String type, int index, long length, byte[] data);
	void onFunctionCall(String name, String type, int index, String functionName, String filter, String[] args, String[] aliases, boolean[] flags);
}
