package ElroTra;

/**
 * Writes the SQL text of a CreateUser statement.
 */
public class CreateUserWriter {
	private final QueryWriter writer = new QueryWriter();

	public CreateUserWriter() {
	}

	public void write(QueryRequest s) throws Exception {
		writer.writeStatement(s);
	}

	public String getSql() {
		return writer.getSql();
	}
}
