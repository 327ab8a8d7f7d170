package ElroTra;

/**
 * Maps the qualifiers of a derived table's items onto the derived table: a column qualified with the table
 * of the inner query becomes qualified with the alias of the derived table.
 */
public class QualifierMapper {
	private final FromItem derived;

	public QualifierMapper(FromItem derived) {
		this.derived = derived;
	}

	public FromItem map(FromItem qualifier) {
		// With no alias, no inner query or no inner FROM table there is nothing to map, so the
		// qualifier comes back unchanged.
		if (qualifier == null || derived.getAlias() == null || derived.getQuery() == null || derived.getQuery().getFromTable() == null)
			return qualifier;
		FromItem inner = derived.getQuery().getFromTable();
		// Matches only the inner query's getFromTable item, by name or alias. With "(SELECT a FROM
		// t) d", t.a becomes d.a.
		if (ConfigUtils.equalsIgnoreCase(qualifier.getName(), inner.getName()) || ConfigUtils.equalsIgnoreCase(qualifier.getName(), inner.getAlias()))
			return new FromItem(null, null, derived.getAlias(), null);
		return qualifier;
	}
}
