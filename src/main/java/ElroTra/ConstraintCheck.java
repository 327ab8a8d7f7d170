/*
 * A table constraint of kind CHECK that carries the search condition given when it is constructed.
 */
package ElroTra;

public class ConstraintCheck extends TableConstraint {
	private Condition condition;

	public ConstraintCheck(Condition search) {
		super(ConstraintKind.CHECK, null);
		this.condition = search;
	}

	public Condition getCondition() {
		return condition;
	}

}
