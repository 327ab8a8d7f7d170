package ElroTra;

/**
 * An executable comment "/*!version statement * /" sent as a statement.
 */
public class CommentStatement extends QueryRequest {
	private String text;

	public CommentStatement(String text) {
		super(null);
		this.text = text;
	}

	/**
	 * The statement inside the comment, without the "!" and the version.
	 */
	public String getStatement() {
		return text.replaceFirst("^!\\d*", "").trim();
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("/*" + text + "*/");
	}
}
