package ElroTra;

// Long data sent for a text parameter, read in the client's character set.
final class ArrayText {
	public static String toText(byte[] data, int charsetId) {
		return new String(data, TextEncoding.forId(charsetId));
	}
}
