package ElroTra;

/**
 * Transaction and lock statements: START TRANSACTION, BEGIN, COMMIT, ROLLBACK, END, LOCK ..., UNLOCK ...
 * The keyword has been read by the dialect; the rest of the statement is kept as text.
 */
public class TransactionStatement extends QueryRequest {
	private String command;
	private String text;

	public TransactionStatement(SqlParser parser, SqlDialect dialect) throws Exception {
		super(parser.getContext());
		command = parser.previous().text.toUpperCase();
		if (command.equals("TRANSACTION"))
			command = "START TRANSACTION";
		text = parser.rest();
	}

	/**
	 * The statement's keyword: START TRANSACTION, BEGIN, COMMIT, ROLLBACK, END, LOCK or UNLOCK.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * The rest of the statement, as in "LOCK TABLES t WRITE".
	 */
	public String getText() {
		return text;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write(command + (text.length() > 0 ? " " + text : ""));
	}
}
