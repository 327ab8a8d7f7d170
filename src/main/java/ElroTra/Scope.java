/*
 * One level in a chain of query scopes, holding a statement, that statement's items and the
 * enclosing scope. forStatement starts a chain with a null parent, and forChild adds a nested
 * level beneath an existing scope. Both take the items directly from the statement, and both build
 * through Builder, whose public fields are read once when build is called.
 */
package ElroTra;

public final class Scope {
	private final QueryRequest statement;
	private final ObjectList<PathSegment> items;
	private final Scope parent;

	private Scope(Builder builder) {
		this.statement = builder.statement;
		this.items = builder.items;
		this.parent = builder.parent;
	}

	public QueryRequest getStatement() {
		return statement;
	}

	public ObjectList<PathSegment> getItems() {
		return items;
	}

	/**
	 * Null for a scope made by forStatement; following parents leads outward, level by level, to
	 * that root.
	 */
	public Scope getParent() {
		return parent;
	}

	public static Scope forStatement(QueryRequest statement) {
		Builder builder = new Builder();
		builder.setStatement(statement);
		builder.setItems(statement.getItems());

		return builder.build();
	}

	public static Scope forChild(Scope parent, QueryRequest statement) {
		Builder builder = new Builder();
		builder.setStatement(statement);
		builder.setItems(statement.getItems());
		builder.setParent(parent);

		return builder.build();
	}

	public final static class Builder {
		public QueryRequest statement;
		public ObjectList<PathSegment> items;
		public Scope parent;

		public Builder setStatement(QueryRequest statement) {
			this.statement = statement;
			return this;
		}

		public Builder setItems(ObjectList<PathSegment> items) {
			this.items = items;
			return this;
		}

		public Builder setParent(Scope parent) {
			this.parent = parent;
			return this;
		}

		public Scope build() {
			return new Scope(this);
		}
	}

}
