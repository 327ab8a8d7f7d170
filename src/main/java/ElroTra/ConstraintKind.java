/*
 * Lists the kinds of table constraint; CHECK is the only kind.
 */
package ElroTra;

public enum ConstraintKind {
	CHECK
}
