package ElroTra;

/**
 * Boolean expression (a WHERE, HAVING or ON condition).
 */
public abstract class ConditionExpression extends Condition {

	@Override
	public ConditionExpression clone() {
		return (ConditionExpression) super.clone();
	}
}
