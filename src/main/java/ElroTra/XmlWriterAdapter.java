package ElroTra;

/** 
 XmlWriter adapter.
 */
public class XmlWriterAdapter
implements XmlEventListener {
	/**
	 * Created in the constructor with this adapter as its event listener, so writer events return
	 * through the on methods below.
	 */
	private XmlWriter writer = null;
	/**
	 * May be null; every callback then drops its event.
	 */
	private XmlListener listener = null;

	/** 
	 Creates a new instance.
	 */
	public XmlWriterAdapter() {
		this(null);
	}

	/** 
	 Creates a new instance.
	 @param listener The listener.
	 */
	public XmlWriterAdapter(XmlListener listener) {
		this(listener, null);
	}

	/** 
	 Creates a new instance.
	 @param listener The listener.
	 @param owner The parent owner.
	 */
	public XmlWriterAdapter(XmlListener listener, Object owner) {
		this.listener = listener;
		try {
			// Without an owner, the adapter itself is passed as owner.
			writer = new XmlWriter(this, owner == null ? this : owner);
			// Settings below apply version 1.0, an empty header, namespace and prefix, and
			// three-space indentation with a line length of 60.
			writer.initializing = true;
			writer.setStandalone(false);
			writer.setVersion("1.0");
			writer.setEncoding("");
			writer.setDoctypePublic("");
writer.setIndenting(true);
			writer.setDoctypeSystem("");
			writer.setNamespace("");
writer.setHeader(new byte[0]);
			writer.setPrefix("");
			writer.setMaxDepth(0);
			writer.setIndentSize(3);
			writer.setLineLength(60);
			writer.setLanguage("");
						
		} catch (ParseException e) {
		}
		// Cleared once setup ends, even when a setter threw ParseException.
		writer.initializing = false;
	}

	public void writeText(String text) {
		try {
			// ParseException is rethrown unchecked so callers need not declare it; writeElement
			// and escape do the same.
			writer.write(new EngineRequest(text));
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public void writeElement(int kind, String prefix, String name, String value) {
		try {
			writer.write(new EngineRequest(kind, prefix, name, value));
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public String escape(String text) {
		try {
			return writer.escape(text);
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	/** 
	 Called when a start tag is detected.
	 */
	@Override
	public void onStartTag(String prefix, int level, String name) {
		if (listener != null) {
			listener.onStartTag(prefix, level, name);
		}
	}

	/** 
	 Called when an attribute is detected.
	 */
	@Override
	public void onAttribute(String element, String name, boolean namespace, long offset, String value) {
		if (listener != null) {
			listener.onAttribute(element, name, namespace, offset, value);
		}
	}

	/** 
	 Called when an indentation is detected.
	 */
	@Override
	public void onIndent(int level) {
		if (listener != null) {
			listener.onIndent(level);
		}
	}

	/** 
	 Called when characters are detected.
	 */
	@Override
	public void onCharacters(int kind, String value) {
		if (listener != null) {
			listener.onCharacters(kind, value);
		}
	}

	/** 
	 Called when binary data is detected.
	 */
	@Override
	public void onBinary(String name, byte[] value) {
		if (listener != null) {
			listener.onBinary(name, value);
		}
	}

	/** 
	 Called when an entity declaration is detected.
	 */
	@Override
	public void onEntityDecl(int type, String value) {
		if (listener != null) {
			listener.onEntityDecl(type, value);
		}
	}

	/** 
	 Called when a document type declaration is detected.
	 */
	@Override
	public void onDocType(byte[] header, String version, String systemId, String publicId, boolean[] flags) {
		if (listener != null) {
			listener.onDocType(header, version, systemId, publicId, flags);
		}
	}

	/** 
	 Called when a comment is detected.
	 @param comment The comment data.
	 */
	@Override
	public void onComment(String comment) {
		if (listener != null) {
			listener.onComment(comment);
		}
	}

	/** 
	 Called when an end tag is detected.
	 */
	@Override
	public void onEndTag(int level) {
		if (listener != null) {
			listener.onEndTag(level);
		}
	}

	/** 
	 Called when raw data is detected.
	 */
	@Override
	public void onRaw(int kind, long offset, int length, byte[] bytes) {
		if (listener != null) {
			listener.onRaw(kind, offset, length, bytes);
		}
	}

}
