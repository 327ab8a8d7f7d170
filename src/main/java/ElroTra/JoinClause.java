/*
 * Holds one join of a FROM chain and writes it as SQL, followed by any join carried by its right
 * item, so the chain is written link by link. equals compares conditions by their string forms,
 * and clone copies the right item and the condition.
 */
package ElroTra;

import java.util.Objects;

/**
 * Join link of a FROM chain: [NATURAL] join type [LATERAL] right [ON condition].
 */
public class JoinClause implements Cloneable {
	private JoinType joinType;
	private FromItem right;
	private ConditionExpression condition;
	private boolean natural;
	private boolean lateral;

	public JoinClause(JoinType joinType, FromItem right, ConditionExpression condition, boolean natural, boolean lateral) {
		this.joinType = joinType;
		this.right = right;
		this.condition = condition;
		this.natural = natural;
		this.lateral = lateral;
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public JoinType getAttribute() {
		return joinType;
	}

	public FromItem getRight() {
		return right;
	}

	public FromItem getQuery() {
		return right;
	}

	public ConditionExpression getCondition() {
		return condition;
	}

	public ConditionExpression getPredicate() {
		return condition;
	}

	public boolean isNatural() {
		return natural;
	}

	public boolean isLateral() {
		return lateral;
	}

	void write(QueryWriter writer) {
		// A plain CROSS join with no ON, NATURAL or LATERAL is written as a comma-separated item.
		if (joinType == JoinType.CROSS && condition == null && !natural && !lateral) {
			writer.write(", ");
		} else {
			writer.write(natural ? " NATURAL " : " ");
			// INNER and CROSS are written bare and the others with OUTER, for example LEFT OUTER
			// JOIN.
			writer.write(joinType == JoinType.INNER || joinType == JoinType.CROSS ? joinType.name() : joinType.name() + " OUTER");
			writer.write(lateral ? " JOIN LATERAL " : " JOIN ");
		}
		right.writeItem(writer);
		if (condition != null) {
			writer.write(" ON ");
			writer.writeCondition(condition, false);
		}
		// The right item may carry the next join, which is written after this link's ON clause.
		if (right.getJoin() != null)
			right.getJoin().write(writer);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof JoinClause))
			return false;
		JoinClause w = (JoinClause) o;
		return joinType == w.joinType && natural == w.natural && lateral == w.lateral && Objects.equals(right, w.right)
				&& Objects.equals(String.valueOf(condition), String.valueOf(w.condition));
	}

	@Override
	public int hashCode() {
		// Only joinType and right are hashed, and equals compares both of them as well.
		return Objects.hash(joinType, right);
	}

	@Override
	public JoinClause clone() {
		try {
			JoinClause c = (JoinClause) super.clone();
			c.right = right.clone();
			c.condition = condition == null ? null : condition.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
