/*
 * Rewrites a statement for a DynamoDB table: columns become the table's aliases or paths, and the
 * table becomes its API name or a table-plus-index name. A comparison on the pseudo-column
 * SecondaryIndexName picks the index and is removed from the WHERE. IS NULL tests also accept
 * MISSING, LIKE becomes an equality, begins_with or contains test, != and NOT IN gain an IS NOT
 * NULL guard, and literals take each column's DynamoDB type. prepare records the statement type
 * that the other hooks read, and the index name and per-index counts stay readable afterwards.
 */
package ElroTra;

import java.util.Hashtable;
import java.util.Vector;

public class SecondaryIndexRewriter extends StatementRewriter {
	private final MetadataProvider connection;
	private final char separator;
	/**
	 * Set by prepare; the column lookups and the choice of INSERT paths depend on it.
	 */
	private StatementType operation;
	/**
	 * Keys are index names from the columns' other:index property; each value counts the CRITERIA
	 * comparisons on columns listing that index.
	 */
	private Hashtable<String, Integer> indexCounts;
	private String indexName;
	private int indexCount = 0;
	private final TableMetadata metadata;
	private boolean indexAware;
	public static final ParameterFormat defaultFormat = new ParameterFormat(
			"%s", "@{0}", true, false, false, false, false, true);
	
	/**
	 * Only literal operands change: a literal whose type differs from the one coded in the
	 * column's other:dynamodatatype property is rebuilt with that type and the same text.
	 */
	private void applyDataType(ColumnInfo column, Condition condition) {
		if (condition instanceof LiteralOperand) {
			TypedValue literal = condition.getValue();
			ValueType dataType = DynamoDbUtil.typeFromCode(
					DynamoTypeParser.parse(column.getProperty("other:dynamodatatype")));
			if (literal != null && literal.getType() != dataType) {
				LiteralOperand literalCondition = (LiteralOperand) condition;
				literalCondition.setValue(
						new TypedValue(dataType, literal.asString(null)));
			}
		}
	}
	
	public SecondaryIndexRewriter(
			final MetadataProvider pConnection,
			final TableMetadata pMetadata,
			char pSeparator, boolean pIndexAware, String pIndexName) {
		metadata = pMetadata;
		connection = pConnection;
		separator = pSeparator;
		indexAware = pIndexAware;
		indexName = pIndexName;
		indexCounts = new Hashtable<String, Integer>();
	}
	
	@Override
	public boolean prepare(ExecuteRequest pRequest) throws Exception {
		operation = pRequest.getType();
		// a child table's WHERE is evaluated on its element rows: DynamoDB gets the conditions on the key
		if (operation == StatementType.SELECT && new TablePathParser(connection, separator).parse(pRequest.getTable().getName()).getKeyPath() != null)
			pRequest.getQuery().setCondition(keyConditions(pRequest.getQuery().getCondition()));
		return super.prepare(pRequest);
	}

	/** The key column conditions joined by AND at the top of a WHERE, or null. */
	private ConditionExpression keyConditions(Condition where) {
		// Example: WHERE k = 1 AND (a = 2 OR b = 3) AND c = 4, with k the only key column, gives k
		// = 1; the OR branch is never searched, and with no key comparison the result is null.
		if (where instanceof BinaryCondition && ((BinaryCondition) where).getOperator() == LogicalOperator.And) {
			ConditionExpression left = keyConditions(((BinaryCondition) where).getLeft());
			ConditionExpression right = keyConditions(((BinaryCondition) where).getRight());
			return left == null ? right : right == null ? left : new BinaryCondition(left, LogicalOperator.And, right);
		}
		// A comparison qualifies only when its left side is a column of this table that is marked
		// as a key.
		return where instanceof ComparisonCondition && ((ComparisonCondition) where).getLeft() instanceof AttributeOperand
				&& metadata.hasColumn(((AttributeOperand) ((ComparisonCondition) where).getLeft()).getName())
				&& metadata.getColumn(((AttributeOperand) ((ComparisonCondition) where).getLeft()).getName()).isKey() ? (ConditionExpression) where : null;
	}
	
	@Override
	protected Condition rewriteOperand(Condition operand) throws Exception {
		// OFFSET operands are dropped by returning null.
		if (clause == ClauseType.OFFSET) { return null; }
		return super.rewriteOperand(operand);
	}
	
	private boolean isNegativeCondition(
			ComparisonOperator operator, Condition operand) {
		// Only != with a non-null literal and NOT IN with a value list count as negative.
		if ((operator == ComparisonOperator.NOT_EQUAL && operand instanceof LiteralOperand &&
						!((LiteralOperand) operand).getValue().isNull()) ||
					(operator == ComparisonOperator.NOT_IN && operand instanceof ValueList)) {
			return true;
		}
		return false;
	}
	
	private boolean containsCondition(
			Condition condition, ComparisonCondition comparison) {
		// Searches only through AND nodes, so a comparison inside an OR is never matched; a match
		// needs the same column name ignoring case, the same operator and the same value text.
		if (((condition instanceof BinaryCondition &&
						((BinaryCondition) condition).getOperator() == LogicalOperator.And) ||
					condition instanceof ComparisonCondition)) {
			if (condition instanceof BinaryCondition) {
				return containsCondition(((BinaryCondition) condition).getLeft(), comparison) ||
						containsCondition(((BinaryCondition) condition).getRight(), comparison);

			} else {
				ComparisonCondition columnCondition =
						(ComparisonCondition) condition;
				return comparison.getLeft() instanceof
						AttributeOperand && columnCondition.getLeft() instanceof
						AttributeOperand &&
						ConfigUtils.equalsIgnoreCase(
								((AttributeOperand) comparison.getLeft()).getName(),
								((AttributeOperand) columnCondition.getLeft()).getName()) &&
						comparison.getOperator() == columnCondition.getOperator() &&
						ConfigUtils.isEqual(comparison.getValue().asString(null),
								columnCondition.getValue().asString(null));
			}
		}
		return false;
	}
	
	private ConditionExpression buildLikeCondition(
			Condition condition, String value) {
		// Kinds other than the four handled here return null, and the caller keeps the LIKE.
		LikePattern.Kind mode = LikePattern.classify(value);
		String literal = LikePattern.stripWildcards(value);
		if (mode == LikePattern.Kind.Anything) {
			return new ComparisonCondition(condition,
					ComparisonOperator.IS_NOT, new LiteralOperand(TypedValue.nullValue()));
		}
		if (mode == LikePattern.Kind.Literal) {
			return new ComparisonCondition(
					condition, ComparisonOperator.EQUAL,
					new LiteralOperand(ValueType.STRING, literal));
		}
		if (mode == LikePattern.Kind.StartsWith ||
				mode == LikePattern.Kind.Contains) {
			String functionName = "begins_with";
			if (mode == LikePattern.Kind.Contains) {
				functionName = "contains";
			}
			ObjectList arguments = new ObjectList<>();
			arguments.add(condition);
			arguments.add(new LiteralOperand(ValueType.STRING, literal));
			FunctionCall function = new FunctionCall(functionName, arguments);
			// The function call is tested against true, so the result is still a comparison.
			return new ComparisonCondition(
					function, ComparisonOperator.IS, "PREDICT TRUE", new LiteralOperand(TypedValue.trueValue()));
		}
		return null;
	}

	@Override
	protected ConditionExpression rewriteCondition(ConditionExpression condition) throws Exception {
		if (clause == ClauseType.CRITERIA &&
				condition instanceof ComparisonCondition) {
			ComparisonCondition comparison = ((ComparisonCondition) condition);
			// The column is whichever side is not constant, so 5 = col and col = 5 are handled
			// alike.
			AttributeRef column = (AttributeRef) (comparison.getLeft().isConstant() ?
								comparison.getRight() : comparison.getLeft());
			Condition other = comparison.getLeft().isConstant() ?
					comparison.getLeft() : comparison.getRight();
			TypedValue literal = other.getValue();
			// Element 1 of the alias lookup is the column's metadata, or null for an unknown
			// column.
			ColumnInfo columnMetadata = (ColumnInfo)
							DynamoDbUtil.findColumnAlias(
									metadata, column.getName(), operation).get(1);
			// While no index is named, each comparison on a column listing indexes adds one to
			// indexCount and one to each listed index. Example: a column with other:index i1,i2
			// tested twice gives indexCount 2 and counts of 2 for i1 and for i2.
			if (indexAware && columnMetadata != null &&
					ConfigUtils.isEmpty(indexName) &&
					!ConfigUtils.isEmpty(columnMetadata.getProperty("other:index"))) {
				++indexCount;
				for (String index: ConfigUtils.split(columnMetadata
											.getProperty("other:index"), ",")) {
					if (!indexCounts.containsKey(index)) {
						indexCounts.put(index, 1);
					} else {
						Integer count = indexCounts.get(index);
						indexCounts.put(index, ++count);
					}
				}
			} else if (ConfigUtils.equalsIgnoreCase(
					column.getName(), "SecondaryIndexName")) {
				// The SecondaryIndexName comparison only names the index for rewriteTable and
				// returns null, so it leaves the WHERE; it is not checked when the counting branch
				// ran.
				indexName = literal.asString("");
				return null;
			}
			ComparisonOperator operator = comparison.getOperator();
			if ((operator == ComparisonOperator.IS ||
							operator == ComparisonOperator.IS_NOT) &&
					literal != null && literal.getType() == ValueType.NULL) {
				// IS NULL on a column declared not nullable can never hold, so it becomes the
				// false comparison 1 = 2.
				if (columnMetadata != null &&
						columnMetadata.isNotNullable() &&
						operator == ComparisonOperator.IS) {
					return new ComparisonCondition(
							new LiteralValue("1"), ComparisonOperator.EQUAL,
							new LiteralValue("2"));
				}
				// An attribute may be absent as well as null: IS NULL becomes the original test OR
				// col IS MISSING, and IS NOT NULL becomes the original AND col IS NOT MISSING.
				ComparisonCondition missingCondition = new ComparisonCondition(rewriteColumn(
	                		column), comparison.getOperator(), new LiteralOperand(ValueType.UNKNOWN,
	                				"MISSING"));
				LogicalOperator op = operator == ComparisonOperator.IS ?
						LogicalOperator.Or : LogicalOperator.And;
				return new BinaryCondition(super.rewriteCondition(condition),
								op, missingCondition);
			} else if (operator == ComparisonOperator.LIKE) {
				ConditionExpression results = buildLikeCondition(
						rewriteColumn(column), literal.asString(""));
				// A null result falls through to the typing and default rewrite below.
				if (results != null) { return results; }
			}
			if (columnMetadata != null) {
				// Every member of an IN list is retyped, not only single literals.
				if (other instanceof ValueList) {
					Condition[] values = ((ValueList) other).getValues();
					for (Condition value : values) {
						applyDataType(columnMetadata, value);
					}
				} else {
					applyDataType(columnMetadata, other);
				}
			}
			ComparisonCondition predicate = new ComparisonCondition(
					column, ComparisonOperator.IS_NOT,
					new LiteralOperand(TypedValue.nullValue()));
			// != and NOT IN get AND col IS NOT NULL unless the WHERE already has that exact test;
			// the guard itself passes through rewriteCondition, so it is rewritten like any other
			// null test.
			if (isNegativeCondition(operator, comparison.getRight()) &&
					!containsCondition(query.getCondition(), predicate)) {
				return new BinaryCondition(super.rewriteCondition(comparison),
						LogicalOperator.And, rewriteCondition(predicate));
			}
		}
		return super.rewriteCondition(condition);
	}
	
	@Override
	protected AttributeRef rewriteColumn(AttributeRef column) throws Exception {
		if (column instanceof AttributeOperand) {
			Condition operand = column.getOperand();
			Vector aliases = DynamoDbUtil.findColumnAlias(
					metadata, column.getName(), operation);
			// Known columns take their full path for INSERT and their alias otherwise; unknown
			// ones get a qualified name for INSERT or a quoted name otherwise, both built with the
			// separator.
			ColumnInfo columnMetadata = (ColumnInfo) aliases.get(1);
			String columnName;
			if (columnMetadata != null) {
				if (operation == StatementType.INSERT) {
					columnName = columnMetadata.getProperty("other:fullpath");
				} else {
					columnName = (String) aliases.get(0);
				}
			} else {
				StringBuilder quotedName = new StringBuilder(),
                        qualifiedName = new StringBuilder();
                SelectColumnMapper.appendQualifiedName(column.getName(),
                        qualifiedName, quotedName, separator);
				if (operation == StatementType.INSERT) {
					columnName = qualifiedName.toString();
				} else {
					columnName = quotedName.toString();
				}
			}
			if (column.getOperand() != null) {
				TypedValue value = column.getLiteral();
				if (value != null) {
					String text = value.asString("").trim();
					// Only text shaped like a JSON object or an array of objects is parsed; parse
					// errors are ignored and the plain rewrite below is used.
					if ((text.startsWith("[{") && text.endsWith("}]")) ||
							(text.startsWith("{") && text.endsWith("}"))) {
						try {
							JsonDocument parser = new JsonDocument();
							parser.setLenient(true);
							parser.load(text);
							parser.parse();
							if (parser.hasPath("/json/CdataJson")) {
								int start = 0;
								char[] chars = text.toCharArray();
								// Finds the first { or [ after position 0 and keeps the text from
								// there up to, but not including, the last character; for example,
								// [{...}] keeps {...}.
								for (int i = 1; i < chars.length; i++) {
									if (chars[i] == '{' || chars[i] == '[') {
										start = i;
										break;
									}
								}
								String json = text.substring(start, text.length() - 1);
								JsonBuilder builder = new JsonBuilder();
								builder.setPrettyPrint(false);
								builder.setQuote('\'');
								builder.setEscaping(true);
								// The extracted JSON is stored as an escaped string under /json,
								// with single quotes, and that text becomes an UNKNOWN-typed
								// literal for the column.
								builder.put("/json", json);
								return new AttributeOperand(columnName,
										new LiteralOperand(ValueType.UNKNOWN, 
												builder.toString()));
							}
						} catch (Exception e) { }
					}
				}
			}
			// The mapped name keeps the original operand.
			return new AttributeOperand(null,
							columnName, null, operand, false);
		} else if (column instanceof FunctionCall &&
				ConfigUtils.equalsIgnoreCase(column.getName(), "document")) {
			// A document(...) call becomes a literal holding its expression text.
			return new LiteralValue(column.getExpression());
		}
		return column;
	}
	
	@Override
	protected FromItem rewriteTable(
			FromItem pTable) throws Exception {
		// Subqueries and table functions keep the default rewrite.
		if (pTable.isSubquery() ||
				pTable.isTableFunction()) {
			return super.rewriteTable(pTable);
		} else if (!ConfigUtils.isEmpty(indexName)) {
			// Example: table Orders, separator '.' and index ByDate give "Orders"."ByDate".
			return FromItem.parse(
					"\"" + pTable.getName() + "\"" +
						separator + "\"" + indexName + "\"").build();
		}
		// Without an index, the name goes through TablePathParser and only its API table name is
		// quoted.
		return FromItem.parse(
				"\"" + new TablePathParser(connection, separator)
						.parse(pTable.getName()).getTableApiName() + "\"").build();
	}

	/**
	 * Holds either the constructor's index name or the one set by a SecondaryIndexName comparison
	 * during rewriting.
	 */
	public String getIndexName() {
		return indexName;
	}

	public Hashtable<String, Integer> getIndexCounts() {
		return indexCounts;
	}

	public int getIndexCountValue() {
		return indexCount;
	}
}
