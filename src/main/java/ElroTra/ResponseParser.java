/*
 * Feeds character chunks to a JsonTokenizer that calls back into this object, which builds a
 * ResponseNode tree using a stack of the containers still open. close() flushes the tokenizer,
 * looks up the root path in the finished tree, and passes each record to the handler after adding
 * its tag-map values. All input must arrive through handleCharacters before close() is called,
 * because the tree is read only then.
 */
package ElroTra;

import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

/**
 * Reads a JSON response into ResponseNodes, and when it has ended hands the
 * value at the root path ("/json/Table") to the handler: each element when it
 * is an array, else the value itself.
 */
public class ResponseParser implements JsonInputHandler, JsonEventListener {
	/**
	 * Calls back into this object; with bracket events on, "{" and "[" arrive through onStartName,
	 * and "}" and "]" through onEndName.
	 */
	private final JsonTokenizer parser = new JsonTokenizer(this);
	/**
	 * The top is the parent of the next node added; scalars are pushed and popped at once, so only
	 * objects and arrays stay on it.
	 */
	private final Stack<ResponseNode> open = new Stack<ResponseNode>();
	private ResponseHandler handler;
	private String rootPath = "/json";
	private Hashtable<String, String> tagMap = new Hashtable<String, String>();
	private String name;
	private ResponseNode root;

	public ResponseParser(RequestContext context) {
		parser.config("FireEventsOnBrackets=True");
	}

	public void setHandler(ResponseHandler handler) {
		this.handler = handler;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	/**
	 * Paths ("/json/A/B/C") whose values each record also gives, as JSON
	 * text, under a tag name.
	 */
	public void setTagMap(Hashtable<String, String> tagMap) {
		this.tagMap = tagMap;
	}

	/** The whole document read, or null. */
	ResponseNode getDocument() {
		return root;
	}

	@Override
	public void handleCharacters(char[] chars, int offset, int length) throws Exception {
		parser.input(chars, offset, length);
	}

	@Override
	public void close() throws Exception {
		parser.finish();
		if (handler == null || root == null)
			return;
		ResponseNode node = root.find(toDottedPath(rootPath));
		if (node == null)
			return;
		if (node.type == JsonTypes.ARRAY) {
			for (ResponseNode item : node.items)
				handler.handle(new ServiceResponse(tag(item)));
		} else {
			handler.handle(new ServiceResponse(tag(node)));
		}
	}

	private ResponseNode tag(ResponseNode record) {
		for (Map.Entry<String, String> tag : tagMap.entrySet()) {
			if (!tag.getKey().startsWith(rootPath + "/"))
				continue;
			// The tag key is made relative to the record: with root "/json/Table" and key
			// "/json/Table/A/B" the lookup is "A.B", and keys outside the root are skipped. A
			// found value is written back as a JSON string field named by the tag value, replacing
			// any field of that name.
			ResponseNode value = record.find(toDottedPath(tag.getKey().substring(rootPath.length())));
			if (value != null) {
				StringBuilder json = new StringBuilder();
				value.write(json, '"');
				record.fields.put(tag.getValue(), new ResponseNode(JsonTypes.STRING, json.toString()));
			}
		}
		return record;
	}

	/** "/json/A/B" to "A.B". */
	static String toDottedPath(String path) {
		String dotted = path.startsWith("/json") ? path.substring(5) : path;
		dotted = dotted.replace('/', '.');
		return dotted.startsWith(".") ? dotted.substring(1) : dotted;
	}

	@Override
	public void onStartName(String text) {
		if (text.equals("{") || text.equals("[")) {
			add(new ResponseNode(text.equals("{") ? JsonTypes.OBJECT : JsonTypes.ARRAY, null));
		} else if (!open.isEmpty()) {
			name = text;
		}
	}

	@Override
	public void onValue(String text) {
		int type = parser.getValueType();
		if (type == JsonTypes.NULL)
			add(new ResponseNode(type, null));
		else
			add(new ResponseNode(type, type == JsonTypes.STRING ? ConfigUtils.decode(text, false) : text));
		open.pop();
	}

	@Override
	public void onEndName(String text) {
		if (text.equals("}") || text.equals("]"))
			open.pop();
	}

	/**
	 * A repeated field name replaces the earlier node in the parent's fields, and the first node
	 * added on an empty stack becomes the root.
	 */
	private void add(ResponseNode node) {
		if (open.isEmpty())
			root = node;
		else if (open.peek().type == JsonTypes.ARRAY)
			open.peek().items.add(node);
		else
			open.peek().fields.put(name, node);
		open.push(node);
	}

	@Override
	public void onDocumentStart() {
	}

	@Override
	public void onEvent(int type, String text) {
	}

	@Override
	public void onNumber(String text) {
	}

	@Override
	public void onComment(String text) {
	}

	@Override
	public void onDocumentEnd() {
	}
}
