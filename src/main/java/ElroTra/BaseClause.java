package ElroTra;

/**
 * A parsed clause: its items, comments, text and location in the statement.
 */
public abstract class BaseClause implements Cloneable {
	protected ObjectList items = new ObjectList();
	protected ObjectList comments = new ObjectList();
	protected String text;
	protected int location;

	public BaseClause() {
	}

	public BaseClause(SqlParser reader) {
		this.location = reader.position();
	}

	public ObjectList getItems() {
		return items;
	}

	@Override
	public abstract Object clone();
}
