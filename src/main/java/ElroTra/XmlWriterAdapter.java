package ElroTra;

/** 
 XmlWriter adapter.
 */
public class XmlWriterAdapter
implements XmlEventListener {
	private XmlWriter writer = null;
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
			writer = new XmlWriter(this, owner == null ? this : owner);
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
		writer.initializing = false;
	}

	public void writeText(String arg0) {
		try {
			writer.write(new EngineRequest(arg0));
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public void writeElement(int arg0, String arg1, String arg2, String arg3) {
		try {
			writer.write(new EngineRequest(arg0, arg1, arg2, arg3));
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public String escape(String arg0) {
		try {
			return writer.escape(arg0);
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	/** 
	 Called when a start tag is detected.
	 */
	@Override
	public void onStartTag(String source, int format, String name) {
		if (listener != null) {
			listener.onStartTag(source, format, name);
		}
	}

	/** 
	 Called when an attribute is detected.
	 */
	@Override
	public void onAttribute(String source, String name, boolean prefix, long key, String value) {
		if (listener != null) {
			listener.onAttribute(source, name, prefix, key, value);
		}
	}

	/** 
	 Called when an indentation is detected.
	 */
	@Override
	public void onIndent(int index) {
		if (listener != null) {
			listener.onIndent(index);
		}
	}

	/** 
	 Called when characters are detected.
	 */
	@Override
	public void onCharacters(int format, String value) {
		if (listener != null) {
			listener.onCharacters(format, value);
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
	public void onDocType(byte[] encoding, String version, String systemId, String publicId, boolean[] attributes) {
		if (listener != null) {
			listener.onDocType(encoding, version, systemId, publicId, attributes);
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
	public void onEndTag(int index) {
		if (listener != null) {
			listener.onEndTag(index);
		}
	}

	/** 
	 Called when raw data is detected.
	 */
	@Override
	public void onRaw(int format, long key, int offset, byte[] value) {
		if (listener != null) {
			listener.onRaw(format, key, offset, value);
		}
	}

}
