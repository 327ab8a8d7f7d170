/*
 * Forwards every parser callback to an optional delegate and does nothing when none is set. Every
 * constructor ends in the three-argument form. That form also builds a KeyConditionParser bound to
 * this handler, configures it while its initializing flag is set, and then clears the flag. Within
 * this class the parser is used only by resolveName.
 */
package ElroTra;

/**
 * This class is a decorator that can delegate
 * a callback to another callback object.
 */

public class ForwardingHandler implements ParserHandler {
	
	/**
	 * Built in the constructor with this object as its handler; resolveName reads it.
	 */
	private KeyConditionParser parser = null;
	/**
	 * May be null, in which case every callback returns without doing anything.
	 */
	private ParserEventHandler delegate = null;
	
	/**
	 * A handler made this way has no delegate, so it only serves resolveName and ignores all
	 * callbacks.
	 */
	public ForwardingHandler() {
		this(null);
	}
	public ForwardingHandler(ParserEventHandler delegate) {
		this(delegate,null);
	}
	
	/**
	 * The owner given to the parser is this handler itself unless another object is passed.
	 */
	public ForwardingHandler(ParserEventHandler delegate, Object owner) {
		this.delegate = delegate;
		try {
			this.parser = new KeyConditionParser(this,(owner==null)?this:owner);
			// The settings below are applied while initializing is true; a ParseException from any
			// step is ignored, so the settings after it are skipped.
			this.parser.initializing = true;
			this.parser.setStrict(false);
			this.parser.setDefaultOperator(0);
			this.parser.setQueryType(21);
			this.parser.setAnalyze(false);
			this.parser.setLevel(3);
		} catch (ParseException e) {
		}
		// Runs after the try, so the flag is cleared whether or not every setting was applied.
		this.parser.initializing = false;
	}
	
	/**
	 * Resolves a name through the internal parser and rethrows its checked ParseException wrapped
	 * in RuntimeWrappedException, which is unchecked since this method declares no throws.
	 */
	public String resolveName(String name) {
		try {
			return this.parser.resolveName(name);
		} catch(ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	/**
	 * Like each callback below, this passes all arguments unchanged to the delegate and returns
	 * nothing.
	 */
	@Override
	public void onComparison(String operator, String column, String value, String[] args) {
		if (this.delegate!=null) this.delegate.onComparison(operator, column, value, args);
	}

	@Override
	public void onWhere(String where) {
		if (this.delegate!=null) this.delegate.onWhere(where);
	}

	@Override
	public void onExpression(String expression, int type, boolean[] context) {
		if (this.delegate!=null) delegate.onExpression(expression, type, context);
	}

	/**
	 * Array arguments are handed over as the same objects, so any change the delegate makes to
	 * their elements is seen by the caller.
	 */
	@Override
	public void onColumnCondition(String columnName, String columnType, String keyCond,
			boolean queryFilter, int[] Columns, String[] existsArgs) {
		if (this.delegate!=null) this.delegate.onColumnCondition(columnName, columnType, keyCond, queryFilter, Columns, existsArgs);
	}

	@Override
	public void onColumnFilter(String column, String condition, boolean filter,
			int[] part, String[] values) {
		if (this.delegate!=null) this.delegate.onColumnFilter(column, condition, filter, part, values);
	}

	@Override
	public void onKeyCondition(String column, String operator, String condition,
			boolean range, String[] names,
			String[] placeholders, int[] part, String[] values) {
		if (this.delegate!=null) this.delegate.onKeyCondition(column, operator, condition, range, names, placeholders, part, values);
	}

	@Override
	public void onKeyFilter(String column, String condition, boolean filter,
			int[] part, String[] values) {
		if (this.delegate!=null) this.delegate.onKeyFilter(column, condition, filter, part, values);
	}

	@Override
	public void onValue(String value) {
		if (this.delegate!=null) this.delegate.onValue(value);
	}

	@Override
	public void onTypedValue(String value, String type, int index, int part,
			String placeholder) {
		if (this.delegate!=null) this.delegate.onTypedValue(value, type, index, part, placeholder);
	}

	@Override
	public void onResultCount(String resultCount, int count, String groupBy) {
		if (this.delegate!=null) this.delegate.onResultCount(resultCount, count, groupBy);
	}

	@Override
	public void onLimit(String limit, String offset, boolean descending,
			int[] count, String[] rangeKey) {
		if (this.delegate!=null) this.delegate.onLimit(limit, offset, descending, count, rangeKey);
	}

	@Override
	public void onLabel(String labelRef, String labelType, long returnToken, boolean op, String[] operatorMeta, int[] info,
			String[] labelValue) {
		if (this.delegate!=null) this.delegate.onLabel(labelRef, labelType, returnToken, op, operatorMeta, info, labelValue);
		
	}

	@Override
	public void onLabelComparison(String operator, String labelName, boolean op, String[] operatorMeta, int[] info, String[] labelValue) {
		if (this.delegate!=null) this.delegate.onLabelComparison(operator, labelName, op, operatorMeta, info, labelValue);
	}

	@Override
	public void onLabelOperator(String operator, String labelName, boolean op, String[] operatorMeta, int[] info, String[] labelValue) {
		if (this.delegate!=null) this.delegate.onLabelOperator(operator, labelName, op, operatorMeta, info, labelValue);
	}

	@Override
	public void onTranslatedCondition(String attr, String antlrOperator, String antlrTranslation, boolean inverse,
			int[] attrPassedThroughHMgr, 
			String[] instructions) {
		if (this.delegate!=null) this.delegate.onTranslatedCondition(attr, antlrOperator, antlrTranslation,inverse,attrPassedThroughHMgr,instructions);
	}

	@Override
	public void onTypedLabel(String labelRef, String labelType, long returnToken,
			boolean op, boolean isKeyword, boolean returnKeyword, String[] operatorMeta, int[] info,
			String[] labelValue) {
		if (this.delegate!=null) this.delegate.onTypedLabel(labelRef, labelType, returnToken, op, isKeyword, returnKeyword, operatorMeta, info, labelValue);
	}

	@Override
	public void onOperator(String operator, int rvalue, String lvalue, String OperatorAfterMigration) {
		if (this.delegate!=null) this.delegate.onOperator(operator, rvalue, lvalue, OperatorAfterMigration);
	}

	@Override
	public void onSimpleOperator(String operator, int rvalue, String lvalue) {
		if (this.delegate!=null) this.delegate.onSimpleOperator(operator, rvalue, lvalue);
	}

	@Override
	public void onSelectElement(String curSelectListElement, byte[] negate, String functionName, String filter, String useDateFormat,
			boolean[] terminalParsable) {
		if (this.delegate!=null) this.delegate.onSelectElement(curSelectListElement, negate, functionName, filter, useDateFormat, terminalParsable);
	}

	@Override
	public void onTableDefinition(String table, String subQueryBody, String ctas, int[] metadataOperator,
			String[] curSelectListElement, String[] curSelectListAlias, String[] queryPrefix) {
		if (this.delegate!=null) this.delegate.onTableDefinition(table, subQueryBody, ctas, metadataOperator, curSelectListElement, curSelectListAlias, queryPrefix);
	}

	@Override
	public void onAlias(String name, String alias) {
		if (this.delegate!=null) this.delegate.onAlias(name, alias);
	}

	@Override
	public void onIndexedAlias(String name, String alias, int index) {
		if (this.delegate!=null) this.delegate.onIndexedAlias(name, alias, index);
	}

	@Override
	public void onBinaryValue(String name, String type, int index, long length, byte[] data) {
		// The byte array is passed on as the same object, not copied.
		if (this.delegate!=null) this.delegate.onBinaryValue(name, type, index, length, data);
	}

	@Override
	public void onFunctionCall(String name, String type, int index, String functionName, String filter,
			String[] args, String[] aliases, boolean[] flags) {
		if (this.delegate!=null) this.delegate.onFunctionCall(name, type, index, functionName, filter, args, aliases, flags);
	}

}
