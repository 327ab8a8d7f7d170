package ElroTra;

// What an XmlWriter reports as it writes (see XmlWriter for each event).
public interface XmlListener {
	void onStartTag(String source, int format, String name);

	void onAttribute(String source, String name, boolean prefix, long key, String value);

	void onIndent(int index);

	void onCharacters(int format, String value);

	void onBinary(String name, byte[] value);

	void onEntityDecl(int type, String value);

	void onDocType(byte[] encoding, String version, String systemId, String publicId, boolean[] attributes);

	void onComment(String comment);

	void onEndTag(int index);

	void onRaw(int format, long key, int offset, byte[] value);
}
