package ElroTra;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Compares the bounds of two range conditions on one column, by the column's JDBC type.
 */
public abstract class RangeComparator {
	public enum Result {
		GREATER, EQUAL, LESS, NOT_COMPARABLE
	}

	protected boolean strictOrder;
	protected boolean supportsEqual;

	/**
	 * Whether the source condition makes the destination one redundant under the operator.
	 */
	public abstract boolean compareCriteria(ComparisonCondition src, ComparisonCondition dest, int type, LogicalOperator operator) throws Exception;

	/**
	 * Compares two literal values as values of the JDBC type.
	 */
	protected Result compareValues(Condition src, Condition dest, int type) {
		TypedValue a = src.getValue();
		TypedValue b = dest.getValue();
		// A missing value or an SQL NULL is never comparable.
		if (a == null || b == null || a.isNull() || b.isNull())
			return Result.NOT_COMPARABLE;
		int order;
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			try {
				// Numbers compare by value through BigDecimal: "10" is above "9" and "1.0" equals
				// "1". Text that does not parse makes the pair not comparable.
				order = new BigDecimal(a.asString("")).compareTo(new BigDecimal(b.asString("")));
			} catch (NumberFormatException e) {
				return Result.NOT_COMPARABLE;
			}
			break;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			// Text, dates and times compare character by character, and only when both values are
			// strings. So "9" is above "10", and dates order correctly only in one fixed-width
			// format such as ISO.
			if (a.getType() != ValueType.STRING || b.getType() != ValueType.STRING)
				return Result.NOT_COMPARABLE;
			order = a.asString("").compareTo(b.asString(""));
			break;
		default:
			return Result.NOT_COMPARABLE;
		}
		// Maps the sign of the comparison to the result. Any JDBC type not listed above is never
		// comparable.
		return order > 0 ? Result.GREATER : order < 0 ? Result.LESS : Result.EQUAL;
	}
}
