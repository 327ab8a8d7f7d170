package ElroTra;

/**
 * Builds a JSON document from values put at paths. A path is written as
 * "/json/A/B[0]/C" or as "$json.A.B[0].C"; the path "/json" (or "$json")
 * alone takes a JSON document whose members are merged in. A value put
 * without a type is written as it is (numbers, booleans, JSON text).
 * toString() gives "" while nothing has been put.
 */
public class JsonBuilder {
	private ResponseNode root;
	private char quote = '"';

	public void put(String path, String value, int type) throws ServiceException {
		if (isRoot(path)) {
			merge(value);
			return;
		}
		ResponseNode node = locate(path);
		node.type = value == null ? JsonTypes.NULL : type;
		node.value = value;
	}

	public void put(String path, String value) throws ServiceException {
		put(path, value, JsonTypes.ATTRIBUTE);
	}

	public void add(String path, String value, int type) throws ServiceException {
		put(path, value, type);
	}

	public void add(String path, String value) throws ServiceException {
		put(path, value);
	}

	public void set(String path, String value, int type) throws ServiceException {
		put(path, value, type);
	}

	public void putNumber(String path, String value) throws ServiceException {
		put(path, value, JsonTypes.NUMBER);
	}

	/**
	 * Puts a DynamoDB AttributeValue at a path that ends in its type ("a.S",
	 * "a.M.b.N"): NULL, BOOL, M and L values are written as they are, the
	 * others as strings.
	 */
	public void putAttribute(String path, String value, int type) throws ServiceException {
		String kind = path.substring(path.lastIndexOf('.') + 1);
		boolean raw = kind.equals("NULL") || kind.equals("BOOL") || kind.equals("M") || kind.equals("L");
		put(path, value, raw ? type : JsonTypes.STRING);
	}

	/** The output is always compact, which is what callers ask for. */
	public void setPrettyPrint(boolean pretty) {
	}

	/** Quotes inside strings are always escaped, which is what callers ask for. */
	public void setEscaping(boolean escaping) {
	}

	public void setQuote(char quote) {
		this.quote = quote;
	}

	public void clear() {
		root = null;
	}

	@Override
	public String toString() {
		if (root == null)
			return "";
		StringBuilder out = new StringBuilder();
		root.write(out, quote);
		return out.toString();
	}

	private static boolean isRoot(String path) {
		return path.equals("/json") || path.equals("$json");
	}

	private void merge(String document) throws ServiceException {
		ResponseParser parser = new ResponseParser(null);
		try {
			parser.handleCharacters(document.toCharArray(), 0, document.length());
			parser.close();
		} catch (Exception e) {
			throw ErrorFactory.newException(327685, "Invalid JSON document: {0}", e.getMessage());
		}
		ResponseNode doc = parser.getDocument();
		if (root == null || doc.type != JsonTypes.OBJECT)
			root = doc;
		else
			root.fields.putAll(doc.fields);
	}

	/** The node at the path, made with the objects and arrays on its way. */
	private ResponseNode locate(String path) {
		String[] steps = path.startsWith("$json")
				? path.substring(5).split("\\.")
				: path.substring(path.startsWith("/json") ? 5 : 0).split("/");
		if (root == null)
			root = new ResponseNode(JsonTypes.OBJECT, null);
		ResponseNode node = root;
		for (String step : steps) {
			if (step.length() == 0)
				continue;
			int index = -1;
			int bracket = step.indexOf('[');
			if (bracket >= 0 && step.endsWith("]")) {
				index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
				step = step.substring(0, bracket);
			}
			ResponseNode next = node.fields.get(step);
			if (next == null) {
				next = new ResponseNode(index < 0 ? JsonTypes.OBJECT : JsonTypes.ARRAY, null);
				node.fields.put(step, next);
			}
			node = next;
			if (index >= 0) {
				while (node.items.size() <= index)
					node.items.add(new ResponseNode(JsonTypes.OBJECT, null));
				node = node.items.get(index);
			}
		}
		return node;
	}
}
