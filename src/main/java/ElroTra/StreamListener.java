package ElroTra;

// What an XmlWriter behind StreamWriterAdapter reports as it writes (see XmlWriter).
public interface StreamListener {
	void onLevel(int level);

	void onCharacters(int type, String value);

	void onFlags(int level, int format, boolean[] flags);

	void onPair(String prefix, String uri);

	void onTriple(int level, String name, String value);

	void onNumbers(int level, long line, long position, int type);

	void onDocType(byte[] header, String version, String systemId, String publicId, boolean[] flags);

	void onComment(String value);

	void onEndTag(int level);

	void onRaw(int kind, long offset, int length, byte[] bytes);
}
