/*
 * A character-driven state machine: input() passes each character to step(), which switches on the
 * current state. Strings and literals collect in buffer, and when one ends, endString() or
 * endLiteral() reports it through endValue(). Two parallel stacks hold the open containers and the
 * name each was opened under, so closeContainer() can fire the matching onEndName. afterValue()
 * then chooses between ending the document, when no container is left, and expecting a comma or
 * closing bracket. finish() must follow the last chunk, because a bare literal such as 42 at the
 * end of the input has no delimiter to end it.
 */
package ElroTra;

import java.util.Stack;

/**
 * Push parser for JSON text fed in chunks. It reports the document to a
 * JsonEventListener: the root value is named "json"; each member fires
 * onStartName(name), its value, then onEndName(name); a scalar fires
 * onValue(text) with getValueType() telling its kind (string text is given
 * without its quotes and still escaped); a scalar element of an array ends
 * with onEndName(""). With FireEventsOnBrackets=True the brackets fire
 * onStartName("{" or "[") and onEndName("}" or "]") as well.
 */
public class JsonTokenizer {
	private static final int EXPECT_VALUE = 0;
	private static final int EXPECT_NAME = 1;
	private static final int EXPECT_COLON = 2;
	private static final int EXPECT_COMMA = 3;
	private static final int IN_STRING = 4;
	private static final int IN_LITERAL = 5;
	private static final int DONE = 6;

	private final JsonEventListener listener;
	private final Stack<Character> containers = new Stack<Character>();
	/**
	 * Holds the name each open container was announced under. A container inside an array gets "",
	 * and closing it fires no onEndName for that name.
	 */
	private final Stack<String> names = new Stack<String>();
	private final StringBuilder buffer = new StringBuilder();
	private boolean validate = true;
	private boolean fireBrackets = false;
	private boolean started = false;
	private boolean escaped = false;
	private boolean readingName = false;
	/**
	 * The name the next value is reported under. It starts as "json" for the root, takes each
	 * member name in turn, and is null for array elements, which fire no onStartName.
	 */
	private String pendingName = "json";
	private int state = EXPECT_VALUE;
	private int valueType = JsonTypes.UNKNOWN;
	/**
	 * Counts every character fed across all input() calls, so an error names the 1-based position
	 * of the character that caused it.
	 */
	private long position = 0;

	public JsonTokenizer(JsonEventListener listener) {
		this.listener = listener;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	/** Takes one "Name=Value" setting. */
	public void config(String setting) {
		int eq = setting.indexOf('=');
		if (eq > 0 && setting.substring(0, eq).trim().equalsIgnoreCase("FireEventsOnBrackets"))
			fireBrackets = setting.substring(eq + 1).trim().equalsIgnoreCase("true");
	}

	/** The kind (JsonTypes) of the value just reported by onValue. */
	public int getValueType() {
		return valueType;
	}

	public void input(char[] chars, int offset, int length) throws Exception {
		for (int i = offset; i < offset + length; i++) {
			position++;
			step(chars[i]);
		}
	}

	/** Ends the input: a value left open makes it invalid. */
	public void finish() throws Exception {
		if (state == IN_LITERAL)
			endLiteral();
		if (state != DONE)
			throw error("unexpected end of input");
	}

	private void step(char c) throws Exception {
		switch (state) {
			// Strings and literals are handled before whitespace is skipped, since whitespace is
			// content inside a string and ends a literal.
			case IN_STRING:
				// A backslash and the character after it are both kept, so \" does not end the
				// string and the reported text stays escaped.
				if (escaped) {
					escaped = false;
					buffer.append(c);
				} else if (c == '\\') {
					escaped = true;
					buffer.append(c);
				} else if (c == '"') {
					endString();
				} else {
					buffer.append(c);
				}
				return;
			case IN_LITERAL:
				if (Character.isWhitespace(c) || c == ',' || c == '}' || c == ']') {
					endLiteral();
					// The delimiter is stepped again after the literal ends, so the ',' or closing
					// bracket is then handled in the EXPECT_COMMA state.
					step(c);
				} else {
					buffer.append(c);
				}
				return;
			default:
				break;
		}

		if (Character.isWhitespace(c))
			return;

		switch (state) {
			case EXPECT_VALUE:
				if (!started) {
					started = true;
					listener.onDocumentStart();
				}
				// An empty array "[]" is closed here, before onStartName, so no name event fires
				// for an element that does not exist.
				if (c == ']' && !containers.isEmpty() && containers.peek() == '[') {
					closeContainer(c);
					return;
				}
				if (pendingName != null)
					listener.onStartName(pendingName);
				if (c == '{' || c == '[') {
					containers.push(c);
					names.push(pendingName == null ? "" : pendingName);
					if (fireBrackets)
						listener.onStartName(String.valueOf(c));
					if (c == '{') {
						state = EXPECT_NAME;
					} else {
						pendingName = null;
						state = EXPECT_VALUE;
					}
				} else if (c == '"') {
					readingName = false;
					buffer.setLength(0);
					state = IN_STRING;
				} else if (c == '-' || Character.isLetterOrDigit(c)) {
					buffer.setLength(0);
					buffer.append(c);
					state = IN_LITERAL;
				} else {
					throw error("unexpected '" + c + "'");
				}
				return;
			case EXPECT_NAME:
				if (c == '"') {
					readingName = true;
					buffer.setLength(0);
					state = IN_STRING;
				} else if (c == '}') {
					closeContainer(c);
				} else {
					throw error("unexpected '" + c + "', a name was expected");
				}
				return;
			case EXPECT_COLON:
				if (c != ':')
					throw error("unexpected '" + c + "', ':' was expected");
				state = EXPECT_VALUE;
				return;
			case EXPECT_COMMA:
				if (c == ',') {
					if (containers.peek() == '{') {
						state = EXPECT_NAME;
					} else {
						pendingName = null;
						state = EXPECT_VALUE;
					}
				} else if (c == '}' || c == ']') {
					closeContainer(c);
				} else {
					throw error("unexpected '" + c + "'");
				}
				return;
			default:
				// Once the state is DONE, only whitespace may follow.
				throw error("unexpected '" + c + "' after the end of the document");
		}
	}

	private void endString() {
		String text = buffer.toString();
		buffer.setLength(0);
		if (readingName) {
			pendingName = text;
			state = EXPECT_COLON;
		} else {
			endValue(text, JsonTypes.STRING);
		}
	}

	private void endLiteral() throws Exception {
		String text = buffer.toString();
		buffer.setLength(0);
		int type;
		// A literal must be true, false, null or a JSON number. For example, "-0.5e3" and "10"
		// pass, while "01", "1." and "+1" throw.
		if (text.equals("true") || text.equals("false"))
			type = JsonTypes.BOOLEAN;
		else if (text.equals("null"))
			type = JsonTypes.NULL;
		else if (text.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
			type = JsonTypes.NUMBER;
		else
			throw error("unexpected '" + text + "'");
		endValue(text, type);
	}

	private void endValue(String text, int type) {
		valueType = type;
		listener.onValue(text);
		listener.onEndName(pendingName == null ? "" : pendingName);
		afterValue();
	}

	private void closeContainer(char c) throws Exception {
		char open = containers.peek();
		// The closing character must match the open container, so "[}" and "{]" both throw.
		if ((c == '}') != (open == '{'))
			throw error("unexpected '" + c + "'");
		if (fireBrackets)
			listener.onEndName(String.valueOf(c));
		containers.pop();
		// For {"a":[1]}, the events are onStartName("json"), onStartName("a"), onValue("1"),
		// onEndName(""), onEndName("a"), onEndName("json") and then onDocumentEnd.
		String name = names.pop();
		if (name.length() > 0)
			listener.onEndName(name);
		afterValue();
	}

	private void afterValue() {
		if (containers.isEmpty()) {
			state = DONE;
			listener.onDocumentEnd();
		} else {
			// Inside an array the name is cleared, so the next element has none. Inside an object
			// it stays until the next member name replaces it.
			pendingName = containers.peek() == '{' ? pendingName : null;
			state = EXPECT_COMMA;
		}
	}

	private Exception error(String what) {
		return new Exception("Invalid JSON: " + what + " at character " + position + ".");
	}
}
