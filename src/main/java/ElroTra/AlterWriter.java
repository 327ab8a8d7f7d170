package ElroTra;

/**
 * Writes the SQL text of a Alter statement.
 */
public class AlterWriter {
	private final QueryWriter writer = new QueryWriter();

	public AlterWriter() {
	}

	public void write(QueryRequest s) throws Exception {
		writer.writeStatement(s);
	}

	public String getSql() {
		return writer.getSql();
	}
}
