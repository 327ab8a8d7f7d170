package ElroTra;

/** 
 StreamWriter adapter.
 */
public class StreamWriterAdapter
implements StreamEventListener {
	/**
	 * Created in the constructor with this adapter as its event listener, so writer events return
	 * through the on methods below.
	 */
	private XmlWriter writer = null;
	/**
	 * May be null; every callback then drops its event.
	 */
	private StreamListener listener = null;

	/** 
	 Creates a new instance.
	 */
	public StreamWriterAdapter() {
		this(null);
	}

	/** 
	 Creates a new instance.
	 @param listener The listener.
	 */
	public StreamWriterAdapter(StreamListener listener) {
		this(listener, null);
	}

	/** 
	 Creates a new instance.
	 @param listener The listener.
	 @param owner The parent owner.
	 */
	public StreamWriterAdapter(StreamListener listener, Object owner) {
		this.listener = listener;
		try {
			// Without an owner, the adapter itself is passed as owner.
			writer = new XmlWriter(this, owner == null ? this : owner);
			writer.initializing = true;
			writer.setStandalone(false);
			writer.setEncoding("");
			writer.setMaxDepth(0);
			writer.setDoctypePublic("");
			// Output is written unindented, with a line length of 60.
			writer.setIndenting(false);
			writer.setIndentSize(0);
			writer.setLineLength(60);
						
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
	 Called when a level is detected.
	 */
	@Override
	public void onLevel(int level) {
		if (listener != null) {
			listener.onLevel(level);
		}
	}

	/** 
	 Called when characters are detected.
	 */
	@Override
	public void onCharacters(int type, String value) {
		if (listener != null) {
			listener.onCharacters(type, value);
		}
	}

	/** 
	 Called when flags are detected.
	 */
	@Override
	public void onFlags(int level, int format, boolean[] flags) {
		if (listener != null) {
			listener.onFlags(level, format, flags);
		}
	}

	/** 
	 Called when a pair of values is detected.
	 */
	@Override
	public void onPair(String prefix, String uri) {
		if (listener != null) {
			listener.onPair(prefix, uri);
		}
	}

	/** 
	 Called when a triple of values is detected.
	 */
	@Override
	public void onTriple(int level, String name, String value) {
		if (listener != null) {
			listener.onTriple(level, name, value);
		}
	}

	/** 
	 Called when numbers are detected.
	 */
	@Override
	public void onNumbers(int level, long line, long position, int type) {
		if (listener != null) {
			listener.onNumbers(level, line, position, type);
		}
	}

	/** 
	 Called when document type information is detected.
	 */
	@Override
	public void onDocType(byte[] header, String version, String systemId, String publicId, boolean[] flags) {
		if (listener != null) {
			listener.onDocType(header, version, systemId, publicId, flags);
		}
	}

	/** 
	 Called when a comment is detected.
	 @param value The comment.
	 */
	@Override
	public void onComment(String value) {
		if (listener != null) {
			listener.onComment(value);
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
