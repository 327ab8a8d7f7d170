/*
 * Input flows from writeText into buf and then to read, which cuts buf into text runs and whole
 * markup tokens and hands each to text or markup. markup sends start tags to start and end tags to
 * end. The stacks open and scopes grow and shrink together, one entry per open element, above a
 * base scope that holds bindings made before any element. feedBytes keeps its decoder and
 * undecoded bytes across calls, so a character split between two calls is finished by the next
 * one. reset clears all per-document state but keeps the settings and the declared entities.
 */
package ElroTra;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

// The push XML parser behind ParserFacade. Text (writeText) or bytes in a named charset (feedBytes,
// UTF-8 when none) come in pieces; each complete piece of markup is read as soon as it is there:
// a start tag goes to onStartElement(namespace, level, name), with each namespace it declares to onPair
// when namespace-aware, an end tag to onEndElement, character data and CDATA to onText (entities
// resolved, trimmed when asked; text longer than the buffer size goes out without waiting for the
// next tag), a processing instruction to onProcessingInstruction(target, level, data); comments are skipped.
// The attributes of the last start tag and the level stay readable. addItem declares an entity
// (ENTITY: name, value) or binds a namespace prefix (NAMESPACE: prefix, uri); lookupValue gives
// a prefix's namespace. Strict, a mismatched end tag, a repeated attribute, an unknown entity or
// text outside the root is a ParseException, else they are let pass; maxDepth bounds the nesting;
// validate checks the root against the DOCTYPE. endDocument checks that all is closed, finish
// does so and resets for the next document; the initial data is read ahead of each document.
public class ParserEngine {
	public static final int ENTITY = 1;
	public static final int NAMESPACE = 2;
	public boolean configuring;
	private final XmlParserCallback events;
	private final Object owner;
	private boolean validate, cacheContent, trimWhitespace, strict = true, namespaceAware;
	private byte[] initialData = new byte[0];
	/**
	 * Once held-back text reaches bufferSize, read sends part of it without waiting for a
	 * following tag.
	 */
	private int inputFormat, bufferSize = 2048, outputMode, maxDepth, encodingMode, version;

	private final StringBuilder buf = new StringBuilder();
	/**
	 * Names of the open elements, innermost last. Its size is the level passed to the events.
	 */
	private final Vector<String> open = new Vector<String>();
	/**
	 * Holds one namespace table per open element above a base table at index 0. lookupValue
	 * searches from the innermost table outward.
	 */
	private final Vector<Hashtable<String, String>> scopes = new Vector<Hashtable<String, String>>();
	private final Hashtable<String, String> entities = new Hashtable<String, String>();
	/**
	 * Replaced, not cleared, at each start tag, so a table taken from getAttributes keeps its
	 * contents.
	 */
	private Hashtable<String, AttributeEntry> attributes = new Hashtable<String, AttributeEntry>();
	private CharsetDecoder decoder;
	/**
	 * Undecoded bytes from the end of the last feedBytes call, placed in front of the next call's
	 * bytes.
	 */
	private byte[] carry = new byte[0];
	private boolean started, rooted;
	private String doctype;

	public ParserEngine(XmlParserCallback events, Object owner) {
		this.events = events;
		this.owner = owner;
		scopes.add(new Hashtable<String, String>());
	}

	public void setValidate(boolean v) { validate = v; }
	public void setInitialData(byte[] v) { initialData = v; }
	public void setInputFormat(int v) { inputFormat = v; }
	public void setBufferSize(int v) { bufferSize = v; }
	public void setCacheContent(boolean v) { cacheContent = v; }
	public void setOutputMode(int v) { outputMode = v; }
	public void setTrimWhitespace(boolean v) { trimWhitespace = v; }
	public void setStrict(boolean v) { strict = v; }
	public void setNamespaceAware(boolean v) { namespaceAware = v; }
	public void setEncodingMode(int v) { encodingMode = v; }
	public void setVersion(int v) { version = v; }
	/**
	 * Zero turns the depth limit off.
	 */
	public void setMaxDepth(int v) {
		if (v < 0)
			throw new ParseException(v, "Max depth must not be negative");
		maxDepth = v;
	}

	public Hashtable<String, AttributeEntry> getAttributes() {
		return attributes;
	}

	public int getLevel() {
		return open.size();
	}

	/**
	 * A null value is stored as empty. A namespace binding goes to the innermost scope, so one
	 * made inside an element lasts only until that element ends.
	 */
	public void addItem(EngineRequest r) {
		if (r.type == ENTITY)
			entities.put(r.first, r.third == null ? "" : r.third);
		else if (r.type == NAMESPACE)
			scopes.lastElement().put(r.first, r.third == null ? "" : r.third);
		else
			throw new ParseException(r.type, "Unknown item kind " + r.type);
	}

	public String lookupValue(String prefix) {
		for (int i = scopes.size() - 1; i >= 0; i--)
			if (scopes.get(i).containsKey(prefix))
				return scopes.get(i).get(prefix);
		// The fixed xml namespace applies only when no scope binds "xml". Any other unbound prefix
		// gives null.
		return prefix.equals("xml") ? "http://www.w3.org/XML/1998/namespace" : null;
	}

	public void writeText(String text) {
		if (!started) {
			started = true;
			// initialData is decoded as UTF-8 whatever charset feedBytes is given.
			buf.append(new String(initialData, StandardCharsets.UTF_8));
		}
		buf.append(text);
		read(false);
	}

	public void feedBytes(String charset, byte[] bytes, int offset, int length) {
		// The decoder, and with it the charset, is fixed by the first call after a reset. Later
		// charset arguments are ignored.
		if (decoder == null)
			decoder = (ConfigUtils.isEmpty(charset) ? StandardCharsets.UTF_8 : Charset.forName(charset)).newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		ByteBuffer in = ByteBuffer.allocate(carry.length + length).put(carry).put(bytes, offset, length);
		in.flip();
		CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
		// With endOfInput false, the decoder leaves an incomplete trailing sequence unread, and
		// those bytes become carry. For example, the first byte of a two-byte UTF-8 character that
		// ends one call waits for its second byte.
		if (decoder.decode(in, out, false).isError())
			throw new ParseException(0, "Bytes that are not " + decoder.charset().name());
		carry = Arrays.copyOfRange(in.array(), in.position(), in.limit());
		writeText(out.flip().toString());
	}

	public void endDocument() {
		if (carry.length > 0)
			throw new ParseException(0, "Input ends inside a character");
		read(true);
		if (buf.length() > 0)
			throw new ParseException(0, "Input ends inside markup: " + buf);
		if (strict && open.size() > 0)
			throw new ParseException(open.size(), "Element " + open.lastElement() + " is not closed");
		// When not strict, elements still open are closed innermost first, each firing
		// onEndElement.
		while (open.size() > 0)
			end(open.lastElement());
		if (!rooted)
			throw new ParseException(0, "No root element");
	}

	public void finish() {
		// reset runs only if endDocument did not throw, so a failed document keeps its state until
		// reset is called.
		endDocument();
		reset();
	}

	public void reset() {
		buf.setLength(0);
		open.clear();
		scopes.setSize(1);
		scopes.set(0, new Hashtable<String, String>());
		attributes = new Hashtable<String, AttributeEntry>();
		decoder = null;
		carry = new byte[0];
		started = rooted = false;
		doctype = null;
	}

	// Reads each complete piece of markup or text in the buffer; at the end, text needs no next tag.
	private void read(boolean atEnd) {
		while (buf.length() > 0) {
			if (buf.charAt(0) != '<') {
				int lt = buf.indexOf("<");
				// Text ends at the next '<'. With none, it all goes at the end of input, goes up
				// to cut() once it has reached bufferSize, and otherwise waits. For example, with
				// bufferSize 2048, 3000 chars ending in "&am" send the chars before the '&' and
				// keep "&am".
				int end = lt >= 0 ? lt : atEnd ? buf.length() : buf.length() >= bufferSize ? Math.max(0, cut()) : 0;
				if (end == 0)
					return;
				text(buf.substring(0, end), false);
				buf.delete(0, end);
				continue;
			}
			// Comments, CDATA and processing instructions end only at their own closing string, so
			// a '>' inside them does not end the token.
			String close = buf.indexOf("<!--") == 0 ? "-->" : buf.indexOf("<![CDATA[") == 0 ? "]]>" : buf.indexOf("<?") == 0 ? "?>" : null;
			int end;
			if (close != null)
				end = buf.indexOf(close, 2);
			else if (buf.indexOf("<!") == 0) {
				int bracket = buf.indexOf("["), gt = buf.indexOf(">");
				// A declaration with an internal subset, such as <!DOCTYPE a [ ... ]>, ends at the
				// first '>' after the ']' that follows '['. Any other declaration ends at its
				// first '>'.
				end = bracket >= 0 && (gt < 0 || bracket < gt) ? buf.indexOf("]", bracket) : gt;
				end = end < 0 ? -1 : buf.indexOf(">", end);
				close = ">";
			} else {
				end = -1;
				char quote = 0;
				// A '>' inside a quoted attribute value does not end the tag.
				for (int i = 1; i < buf.length() && end < 0; i++) {
					char c = buf.charAt(i);
					if (quote != 0) {
						if (c == quote)
							quote = 0;
					} else if (c == '"' || c == '\'')
						quote = c;
					else if (c == '>')
						end = i;
				}
				close = ">";
			}
			// An unfinished token stays in buf until more input arrives.
			if (end < 0)
				return;
			String token = buf.substring(0, end + close.length());
			buf.delete(0, token.length());
			markup(token);
		}
	}

	// Where held-back text may be cut without splitting an entity reference.
	private int cut() {
		// Only the last '&' is checked. If no ';' follows it, the cut falls before it so the
		// reference stays whole; otherwise the whole buffer goes.
		int amp = buf.lastIndexOf("&");
		return amp >= 0 && buf.indexOf(";", amp) < 0 ? amp : buf.length();
	}

	private void markup(String t) {
		if (t.startsWith("<!--"))
			return;
		if (t.startsWith("<![CDATA[")) {
			// Strips the 9-char "<![CDATA[" and the 3-char "]]>". CDATA text is not
			// entity-resolved.
			text(t.substring(9, t.length() - 3), true);
		} else if (t.startsWith("<?")) {
			String body = t.substring(2, t.length() - 2).trim();
			int sp = body.indexOf(' ');
			// The XML declaration is dropped. For "<?pi a b?>" the target is "pi" and the data is
			// "a b".
			if (!body.startsWith("xml ") && !body.equals("xml"))
				events.onProcessingInstruction(sp < 0 ? body : body.substring(0, sp), open.size(), sp < 0 ? "" : body.substring(sp + 1).trim());
		} else if (t.startsWith("<!")) {
			// Only the DOCTYPE's root name is kept: "<!DOCTYPE note [" gives "note". Other
			// declarations are ignored.
			String[] words = t.substring(2).trim().split("[\\s>\\[]+");
			if (words.length > 1 && words[0].equals("DOCTYPE"))
				doctype = words[1];
		} else if (t.startsWith("</")) {
			end(t.substring(2, t.length() - 1).trim());
		} else
			start(t);
	}

	private void start(String t) {
		boolean empty = t.endsWith("/>");
		// A self-closing tag drops "/>" and then gets its matching end at once, so both events
		// fire.
		String body = t.substring(1, t.length() - (empty ? 2 : 1));
		int i = 0;
		while (i < body.length() && !Character.isWhitespace(body.charAt(i)))
			i++;
		String name = body.substring(0, i);
		if (name.isEmpty())
			throw new ParseException(0, "Tag without a name: " + t);
		if (open.size() == 0) {
			if (rooted && strict)
				throw new ParseException(0, "A second root element: " + name);
			if (validate && doctype != null && !doctype.equals(name))
				throw new ParseException(0, "Root element " + name + " is not the DOCTYPE's " + doctype);
			rooted = true;
		}
		// With maxDepth 2, a third nested element throws, since open already holds two.
		if (maxDepth > 0 && open.size() >= maxDepth)
			throw new ParseException(open.size(), "Element " + name + " is deeper than " + maxDepth);
		Hashtable<String, AttributeEntry> attrs = new Hashtable<String, AttributeEntry>();
		Hashtable<String, String> scope = new Hashtable<String, String>();
		// Each match is one attribute name with an optional double-quoted, single-quoted or bare
		// value. The loop stops at the first spot where no match starts, so the rest of the tag is
		// ignored.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*([^\\s=]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"']+)))?").matcher(body);
		for (int at = i; at < body.length() && m.find(at) && m.start() == at; at = m.end()) {
			String key = m.group(1);
			if (strict && (m.group(2) == null && m.group(3) == null))
				throw new ParseException(0, "Attribute " + key + " of " + name + " has no quoted value");
			if (strict && attrs.containsKey(key))
				throw new ParseException(0, "Attribute " + key + " is repeated in " + name);
			String raw = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			// Values have their entity references resolved. An attribute without a value is stored
			// as empty text with true as the entry's second argument.
			attrs.put(key, new AttributeEntry(raw == null ? "" : resolve(raw), raw == null));
			if (namespaceAware && (key.equals("xmlns") || key.startsWith("xmlns:")))
				scope.put(key.length() > 5 ? key.substring(6) : "", attrs.get(key).getText());
		}
		attributes = attrs;
		open.add(name);
		// The scope is pushed before the events fire, so namespaceOf sees the bindings the tag
		// itself declares.
		scopes.add(scope);
		for (java.util.Map.Entry<String, String> e : scope.entrySet())
			events.onPair(e.getKey(), e.getValue());
		events.onStartElement(namespaceOf(name), open.size(), name);
		if (empty)
			end(name);
	}

	private void end(String name) {
		int at = open.lastIndexOf(name);
		// The name must be the innermost open element. When not strict, an unknown end tag is
		// ignored, and one further out first closes the elements inside it: with a, b, c open,
		// </a> ends c, then b, then a.
		if (at < 0 || at != open.size() - 1) {
			if (strict)
				throw new ParseException(open.size(), "End tag " + name + " does not match " + (open.isEmpty() ? "nothing" : open.lastElement()));
			if (at < 0)
				return;
			while (open.size() - 1 > at)
				end(open.lastElement());
		}
		// The level is taken before the pop, so it equals the level the start event had.
		events.onEndElement(namespaceOf(name), open.size(), name);
		open.remove(open.size() - 1);
		scopes.remove(scopes.size() - 1);
	}

	private String namespaceOf(String qname) {
		if (!namespaceAware)
			return "";
		int colon = qname.indexOf(':');
		String prefix = colon < 0 ? "" : qname.substring(0, colon);
		String uri = lookupValue(prefix);
		// An unbound prefix throws even when not strict. An unprefixed name with no default
		// namespace gets "".
		if (uri == null && colon >= 0)
			throw new ParseException(0, "Prefix " + prefix + " is not bound");
		return uri == null ? "" : uri;
	}

	private void text(String s, boolean cdata) {
		if (!cdata)
			s = resolve(s);
		if (trimWhitespace)
			s = s.trim();
		if (open.isEmpty()) {
			// Whitespace outside the root is always let pass. Other text there throws only when
			// strict.
			if (strict && s.trim().length() > 0)
				throw new ParseException(0, "Text outside the root element: " + s.trim());
			return;
		}
		if (s.length() > 0)
			events.onText(s);
	}

	private String resolve(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			int semi = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
			if (semi < 0) {
				sb.append(s.charAt(i));
				continue;
			}
			String name = s.substring(i + 1, semi);
			// The five predefined entities are checked before declared ones, so addItem cannot
			// redefine them.
			String value = name.equals("lt") ? "<" : name.equals("gt") ? ">" : name.equals("amp") ? "&"
					: name.equals("quot") ? "\"" : name.equals("apos") ? "'" : entities.get(name);
			try {
				// Numeric references "&#65;" and "&#x41;" both give "A". A malformed or
				// out-of-range number gives null.
				if (name.startsWith("#x"))
					value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
				else if (name.startsWith("#"))
					value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
			} catch (IllegalArgumentException e) {
				value = null;
			}
			if (value == null && strict)
				throw new ParseException(0, "Unknown entity &" + name + ";");
			sb.append(value == null ? "&" + name + ";" : value);
			// Both branches set i to semi, since name spans i+1 up to semi. The loop's increment
			// then steps past the ';'.
			i = value == null ? i + name.length() + 1 : semi;
		}
		return sb.toString();
	}
}
