package ElroTra;

// Runs a statement on the database it resolves to.
interface Resolver {
	ResultStream execute(SqlStatement statement) throws Exception;
}
