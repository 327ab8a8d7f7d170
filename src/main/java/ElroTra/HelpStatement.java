/*
 * Consumes HELP itself, then takes the next token as the topic. write() renders the topic back as
 * a STRING TypedValue.
 */
package ElroTra;

/**
 * HELP 'topic'.
 */
public class HelpStatement extends QueryRequest {
	private String topic;

	public HelpStatement(SqlParser parser, SqlDialect dialect) throws Exception {
		super(parser.getContext());
		parser.expect("HELP");
		topic = parser.next().text;
	}

	public String getTopic() {
		return topic;
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writer.write("HELP " + new TypedValue(ValueType.STRING, topic).toSql());
	}
}
