package ElroTra;

/**
 * Writes the SQL text of a CreateDatabase statement.
 */
public class CreateDatabaseWriter {
	private final QueryWriter writer = new QueryWriter();

	public CreateDatabaseWriter() {
	}

	public void write(QueryRequest s) throws Exception {
		writer.writeStatement(s);
	}

	public String getSql() {
		return writer.getSql();
	}
}
