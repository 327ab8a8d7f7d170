package ElroTra;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One value of a parsed JSON response: an object, an array or a scalar.
 * Values below it are found by dotted paths whose array steps are indexes,
 * as "KeySchema.0.KeyType". JsonBuilder builds its documents of these too.
 */
public class ResponseNode {
	int type;
	String value;
	final LinkedHashMap<String, ResponseNode> fields = new LinkedHashMap<String, ResponseNode>();
	final Vector<ResponseNode> items = new Vector<ResponseNode>();

	ResponseNode(int type, String value) {
		this.type = type;
		this.value = value;
	}

	/** The text of the scalar at the path, or null. */
	public String getValue(String path) {
		ResponseNode node = find(path);
		return node == null ? null : node.value;
	}

	/** The number of elements of the array at the path. */
	public int getCount(String path) {
		ResponseNode node = find(path);
		return node == null ? 0 : node.items.size();
	}

	public String getArrayValue(String path, int index) {
		return getValue(path + "." + index);
	}

	ResponseNode find(String path) {
		ResponseNode node = this;
		if (path == null || path.length() == 0)
			return node;
		for (String step : path.split("\\.")) {
			if (node.type == JsonTypes.ARRAY) {
				int index;
				try {
					index = Integer.parseInt(step);
				} catch (NumberFormatException e) {
					return null;
				}
				node = index >= 0 && index < node.items.size() ? node.items.get(index) : null;
			} else {
				node = node.fields.get(step);
			}
			if (node == null)
				return null;
		}
		return node;
	}

	/** Writes the value as JSON text, its strings quoted with the quote given. */
	void write(StringBuilder out, char quote) {
		if (type == JsonTypes.OBJECT) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<String, ResponseNode> field : fields.entrySet()) {
				if (!first)
					out.append(',');
				first = false;
				quote(out, field.getKey(), quote);
				out.append(':');
				field.getValue().write(out, quote);
			}
			out.append('}');
		} else if (type == JsonTypes.ARRAY) {
			out.append('[');
			for (int i = 0; i < items.size(); i++) {
				if (i > 0)
					out.append(',');
				items.get(i).write(out, quote);
			}
			out.append(']');
		} else if (value == null || type == JsonTypes.NULL) {
			out.append("null");
		} else if (type == JsonTypes.STRING) {
			quote(out, value, quote);
		} else {
			out.append(value);
		}
	}

	private static void quote(StringBuilder out, String text, char quote) {
		out.append(quote);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == quote || c == '\\')
				out.append('\\').append(c);
			else if (c == '\n')
				out.append("\\n");
			else if (c == '\r')
				out.append("\\r");
			else if (c == '\t')
				out.append("\\t");
			else if (c < 0x20)
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		out.append(quote);
	}
}
