/*
 * process() does all the work; the setters only store fields that each later process() call reads,
 * so they may be set in any order and changed between calls. A call first extracts text from the
 * parsed body, then splits it into lines, wraps each line if asked, and joins the framed lines
 * with newlines.
 */
package ElroTra;

import java.nio.charset.StandardCharsets;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

// The HTML to text converter behind TextConverter, on jsoup. MODE_PLAIN gives the text on one line;
// MODE_BLOCKS breaks lines at block elements and <br>, puts list items after "* " and skips script
// and style. With wrapping, lines longer than WIDTH break at blanks. Each line goes out between the
// prefix and the suffix. process(null) converts the data bytes (UTF-8) instead.
public class TextEngine {
	public static final int MODE_PLAIN = 0;
	public static final int MODE_BLOCKS = 1;
	public static final int WIDTH = 76;
	public boolean configuring;
	private final TextProcessor events;
	private final Object owner;
	private boolean wrapping;
	private byte[] data = new byte[0];
	private int mode = MODE_BLOCKS;
	private String prefix = "", suffix = "";

	public TextEngine(TextProcessor events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setWrapping(boolean v) { wrapping = v; }
	public void setData(byte[] v) { data = v; }
	public void setPrefix(String v) { prefix = v; }
	public void setSuffix(String v) { suffix = v; }

	/**
	 * Only the two mode constants are accepted; any other number throws and leaves the current
	 * mode unchanged.
	 */
	public void setMode(int v) throws ProcessingException {
		if (v != MODE_PLAIN && v != MODE_BLOCKS)
			throw new ProcessingException("Unknown conversion mode " + v, null);
		mode = v;
	}

	public String process(String html) throws ProcessingException {
		if (html == null) {
			// With no HTML given, empty data is refused rather than converted to an empty result.
			if (data.length == 0)
				throw new ProcessingException("No HTML to convert", null);
			html = new String(data, StandardCharsets.UTF_8);
		}
		Element body = Jsoup.parse(html).body();
		String text;
		if (mode == MODE_PLAIN)
			text = body.text();
		else {
			StringBuilder sb = new StringBuilder();
			// The removal happens before the traversal, so no text inside script or style reaches
			// the output.
			body.select("script, style").remove();
			NodeTraversor.traverse(new NodeVisitor() {
				public void head(Node node, int depth) {
					if (node instanceof TextNode) {
						String t = ((TextNode) node).text();
						// At the start of a line only the leading whitespace of a text node is
						// dropped; elsewhere every run of whitespace becomes one blank.
						boolean lineStart = sb.length() == 0 || sb.charAt(sb.length() - 1) == '\n';
						sb.append(lineStart ? t.replaceFirst("^\\s+", "") : t.replaceAll("\\s+", " "));
					} else if (node instanceof Element) {
						Element e = (Element) node;
						// <br> always appends a newline, so two in a row leave a blank line, while
						// newLine() adds one only when the last character is not already a
						// newline.
						if (e.normalName().equals("br"))
							sb.append('\n');
						else if (e.isBlock())
							newLine(sb);
						// For <li>, the block newline comes first, so the marker starts its own
						// line.
						if (e.normalName().equals("li"))
							sb.append("* ");
					}
				}

				public void tail(Node node, int depth) {
					if (node instanceof Element && ((Element) node).isBlock())
						newLine(sb);
				}
			}, body);
			// Blanks and tabs before each newline are removed, then the whole text is trimmed.
			text = sb.toString().replaceAll("[ \\t]+\\n", "\n").trim();
		}
		StringBuilder out = new StringBuilder();
		// The limit of -1 keeps empty lines, and each one still gets the prefix and suffix: with
		// prefix "> ", the text "a\n\nb" gives "> a", "> " and "> b".
		for (String line : text.split("\n", -1))
			for (String part : wrapping ? wrap(line) : new String[] { line })
				out.append(out.length() > 0 ? "\n" : "").append(prefix).append(part).append(suffix);
		return out.toString();
	}

	private static void newLine(StringBuilder sb) {
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
			sb.append('\n');
	}

	private static String[] wrap(String line) {
		StringBuilder sb = new StringBuilder();
		int col = 0;
		for (String word : line.split(" ")) {
			// A word breaks to a new line when the blank plus the word would pass WIDTH: at col 70
			// a 6-letter word needs 77 > 76. A word longer than WIDTH is never split and gets a
			// line of its own.
			if (col > 0 && col + 1 + word.length() > WIDTH) {
				sb.append('\n');
				col = 0;
			} else if (col > 0) {
				sb.append(' ');
				col++;
			}
			sb.append(word);
			col += word.length();
		}
		return sb.toString().split("\n");
	}
}
