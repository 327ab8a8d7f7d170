package ElroTra;

/**
 * A JSON document parsed whole, asked whether it holds a path written
 * /json/a/b (the document's root is "json").
 */
public class JsonDocument {
	private final JsonTreeParser parser = new JsonTreeParser(null);
	private String text;

	public JsonDocument() {
		parser.setBuildDom(true);
	}

	public void setLenient(boolean lenient) {
		parser.config("StringProcessingOptions=" + (lenient ? "1" : "0"));
	}

	public void load(String text) {
		this.text = text;
	}

	public void parse() {
		parser.parse(text);
	}

	public boolean hasPath(String path) {
		return parser.hasXPath("$" + path.substring("/json".length()).replace('/', '.'));
	}
}
