package ElroTra;

/**
 * The "*" column ([table.]*), or an expression kept as raw text.
 */
public class LiteralValue extends AttributeOperand {
	private String text;

	public LiteralValue() {
		super("*");
	}

	public LiteralValue(String text) {
		super(text);
		this.text = text;
	}

	@Override
	void write(QueryWriter writer) {
		if (text != null) {
			writer.write(text);
			return;
		}
		if (table != null) {
			table.writeQualifier(writer);
			writer.write(".");
		}
		writer.write("*");
	}
}
