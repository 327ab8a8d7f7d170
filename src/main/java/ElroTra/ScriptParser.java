/*
 * Recursive-descent parser: sum() calls product(), which calls unary(), which calls primary(), so
 * * / % bind tighter than + and -, and each loop folds left to right. The text and pos fields are
 * the shared cursor, reset for every separated part, and values travel as String or Double.
 */
package ElroTra;

import java.nio.charset.StandardCharsets;

// The expression evaluator behind ParserWrapper. evaluate() reads numbers, '…' or "…" strings, the
// names input, output and status (each read reported by onEvent(1, name)), unary minus, * / %, + -
// (+ joins when a side is a string) and parentheses. With a separator set, the text is a list of
// expressions and their values are joined by it. The result, between prefix and suffix, becomes the
// output and goes to onOutput; an error sets the status and throws a ParseException at its position.
public class ScriptParser {
	public boolean initializing;
	private final ScriptEvents events;
	private final Object owner;
	private boolean enabled;
	private String input = "", output = "", prefix = "", status = "", separator = "", suffix = "";
	private byte[] inputBytes = new byte[0], outputBytes = new byte[0];
	private String text;
	private int pos;

	public ScriptParser(ScriptEvents events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setEnabled(boolean v) { enabled = v; }
	public void setInput(String v) { input = v; }
	public void setInputBytes(byte[] v) { inputBytes = v; }
	public void setOutput(String v) { output = v; }
	public void setPrefix(String v) { prefix = v; }
	public void setStatus(String v) { status = v; }
	public void setOutputBytes(byte[] v) { outputBytes = v; }
	public void setSeparator(String v) { separator = v; }
	public void setSuffix(String v) { suffix = v; }

	public String evaluate(String expression) {
		// The separator is quoted so regex characters in it match literally, and -1 keeps trailing
		// empty parts, which then fail with "Expression expected"; with separator "," the text
		// "1,2+3" gives "1,5".
		String[] parts = separator.length() > 0 ? expression.split(java.util.regex.Pattern.quote(separator), -1) : new String[] { expression };
		StringBuilder sb = new StringBuilder(prefix);
		for (int k = 0; k < parts.length; k++) {
			text = parts[k];
			pos = 0;
			try {
				Object v = sum();
				skip();
				// Anything left after a complete expression is an error: "1 2" stops after 1 and
				// reports "Unexpected '2' at 3".
				if (pos < text.length())
					throw new ParseException(pos, "Unexpected '" + text.charAt(pos) + "' at " + (pos + 1));
				sb.append(k > 0 ? separator : "").append(show(v));
			} catch (ParseException e) {
				// On failure status takes the message, while output, outputBytes and onOutput are
				// left untouched.
				status = e.getMessage();
				throw e;
			}
		}
		output = sb.append(suffix).toString();
		outputBytes = output.getBytes(StandardCharsets.UTF_8);
		status = "ok";
		events.onOutput("text/plain", outputBytes);
		return output;
	}

	private static String show(Object v) {
		if (v instanceof String)
			return (String) v;
		double d = (Double) v;
		// Whole finite numbers drop the fraction, so 6.0 shows as "6" and 2.5 stays "2.5";
		// infinities and NaN keep their Double text.
		return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean at(char c) {
		skip();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private Object sum() {
		Object v = product();
		for (;;) {
			if (at('+')) {
				Object r = product();
				// If either side is a string, both are shown and joined, so 'a' + 1 gives "a1",
				// while 1 + 2 gives 3.0.
				v = v instanceof String || r instanceof String ? show(v) + show(r) : (Double) v + (Double) r;
			} else if (at('-'))
				v = number(v) - number(product());
			else
				return v;
		}
	}

	private Object product() {
		Object v = unary();
		for (;;) {
			// Division follows double arithmetic, so 1 / 0 shows as "Infinity" rather than
			// failing.
			if (at('*'))
				v = number(v) * number(unary());
			else if (at('/'))
				v = number(v) / number(unary());
			else if (at('%'))
				v = number(v) % number(unary());
			else
				return v;
		}
	}

	private Object unary() {
		return at('-') ? -number(unary()) : primary();
	}

	private double number(Object v) {
		if (v instanceof Double)
			return (Double) v;
		throw new ParseException(pos, "Not a number: '" + v + "' at " + pos);
	}

	private Object primary() {
		skip();
		if (at('(')) {
			Object v = sum();
			if (!at(')'))
				throw new ParseException(pos, "Missing ')' at " + (pos + 1));
			return v;
		}
		int start = pos;
		char c = pos < text.length() ? text.charAt(pos) : 0;
		if (c == '\'' || c == '"') {
			// There are no escapes: a string ends at the next occurrence of its own quote
			// character.
			int end = text.indexOf(c, pos + 1);
			if (end < 0)
				throw new ParseException(start, "Unterminated string at " + (start + 1));
			pos = end + 1;
			return text.substring(start + 1, end);
		}
		// Letters are taken into a word even when it starts with a digit, so "1.5e3" parses as
		// 1500 and "12abc" is a bad number.
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.' || text.charAt(pos) == '_'))
			pos++;
		String word = text.substring(start, pos);
		if (word.isEmpty())
			throw new ParseException(pos, "Expression expected at " + (pos + 1));
		if (Character.isDigit(c) || c == '.') {
			try {
				return Double.valueOf(word);
			} catch (NumberFormatException e) {
				throw new ParseException(start, "Bad number '" + word + "' at " + (start + 1));
			}
		}
		// Every name is reported before it is checked, unknown ones included.
		events.onEvent(1, word);
		switch (word) {
		case "input": return input;
		case "output": return output;
		case "status": return status;
		default: throw new ParseException(start, "Unknown name '" + word + "' at " + (start + 1));
		}
	}
}
