/*
 * The ways two conditions can be joined, plus Unknown for neither.
 */
package ElroTra;

public enum LogicalOperator {
	And,
	Or,
	Unknown
}
