package ElroTra;

/**
 A DER element (tag, length, contents) that is encoded whole and decoded from
 a buffer that may not hold all of it yet: decode returns the position reached
 and sets decoded once the element is complete.
 */
abstract class Asn1Element {
	public int tag;
	public boolean decoded = false;

	// where this element and its contents end, set by decode
	int begin, end;

	public abstract void encode(DerWriter encoder) throws ParseException;

	/**
	 Decodes the contents that start at pos; returns finishDecoding(..) when all were read.
	 */
	protected abstract int decodeContents(byte[] contents, int pos);

	/**
	 Decodes the element at pos and returns the position after it, or the
	 position where the buffer ran out (decoded stays false).
	 */
	public int decode(byte[] buffer, int pos) {
		decoded = false;
		begin = pos;
		if (pos + 2 > buffer.length)
			return pos;
		if ((buffer[pos] & 0xFF) != tag)
			throw new ParseException(442, "ASN.1 tag " + tag + " expected, found " + (buffer[pos] & 0xFF) + " at " + pos);
		int p = pos + 1;
		int length = buffer[p++] & 0xFF;
		if (length > 0x80) {
			int n = length & 0x7F;
			if (n > 4)
				throw new ParseException(441, "Bad ASN.1 length at " + pos);
			if (p + n > buffer.length)
				return pos;
			length = 0;
			for (int i = 0; i < n; i++)
				length = (length << 8) | (buffer[p++] & 0xFF);
		} else if (length == 0x80)
			throw new ParseException(441, "Indefinite length in DER at " + pos);
		if (length < 0 || p + length > buffer.length)
			return pos;
		end = p + length;
		return decodeContents(buffer, p);
	}

	/**
	 Ends the decoding of the contents: the element is complete when they were all read.
	 */
	int finishDecoding(byte[] contents, int pos) {
		if (pos != end)
			throw new ParseException(441, "ASN.1 element has " + (end - pos) + " bytes left over");
		decoded = true;
		return pos;
	}

	// the whole element being decoded
	byte[] element(byte[] buffer) {
		return java.util.Arrays.copyOfRange(buffer, begin, end);
	}
}
