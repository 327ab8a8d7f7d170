package ElroTra;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Stack;

/**
 A streaming ASN.1 BER/DER reader: a cursor over the bytes,
 with a stack of the constructed elements entered and one mark.
 Indefinite lengths (BER) are read as well.
 */
class DerReader {
	private byte[] data;
	private int pos = 0;
	private int end;	// end of the current element's contents, -1 when indefinite
	private Stack<Integer> ends = new Stack<Integer>();
	private int markPos = 0;

	// header of the element at pos, filled by header()
	private int tag, length, start;

	public DerReader(byte[] data) {
		this.data = data;
		this.end = data.length;
	}

	/**
	 True when the current element has more contents.
	 */
	public boolean hasMore() {
		// Inside an indefinite-length element the contents end at the two zero bytes of
		// end-of-contents.
		if (end == -1)
			return !(pos + 1 < data.length && data[pos] == 0 && data[pos + 1] == 0);
		return pos < end;
	}

	/**
	 The tag of the next element; the position does not move.
	 */
	public int peekTag() {
		if (!hasMore())
			throw new ParseException(441, "ASN.1 element expected at " + pos);
		return data[pos] & 0xFF;
	}

	/**
	 Enters the next element, which must have the given tag.
	 */
	public void enterTag(int expectedTag) {
		header(expectedTag);
		ends.push(end);
		// The outer end is saved and comes back on exitTag.
		end = length < 0 ? -1 : start + length;
		pos = start;
	}

	/**
	 Leaves the current element, skipping what is left of it.
	 */
	public void exitTag() {
		while (hasMore())
			skip();
		// Steps over the end-of-contents bytes.
		if (end == -1)
			pos += 2;
		end = ends.pop();
	}

	public void beginSequence() {
		enterTag(48);
	}

	public void endSequence() {
		exitTag();
	}

	public String readObjectIdentifier() {
		byte[] b = content(6);
		StringBuilder sb = new StringBuilder();
		long value = 0;
		for (int i = 0; i < b.length; i++) {
			// Seven bits per byte; a set high bit means more bytes follow.
			value = (value << 7) | (b[i] & 0x7F);
			if ((b[i] & 0x80) != 0)
				continue;
			if (sb.length() == 0) {
				// The first value holds two arcs as 40*X+Y, values of 80 and up belonging to arc
				// 2: 42 gives "1.2", 180 gives "2.100".
				int first = value < 80 ? (int) (value / 40) : 2;
				sb.append(first).append('.').append(value - 40 * first);
			} else
				sb.append('.').append(value);
			value = 0;
		}
		return sb.toString();
	}

	public byte[] readOctetString() {
		return content(4);
	}

	public int readEnumerated() {
		return new BigInteger(content(10)).intValue();
	}

	public BigInteger readInteger() {
		return new BigInteger(content(2));
	}

	public void skipNull() {
		content(5);
	}

	/**
	 A string element as text: the character strings, the times and an OID (dotted).
	 */
	public String readString() {
		int t = peekTag();
		if (t == 6)
			return readObjectIdentifier();
		byte[] b = content(t);
		switch (t) {
			case 12:
				return new String(b, StandardCharsets.UTF_8);
			case 30:
				return new String(b, StandardCharsets.UTF_16BE);
			case 18: case 19: case 20: case 22: case 23: case 24: case 26: case 27:
				// These string and time types are read one byte per character.
				return new String(b, StandardCharsets.ISO_8859_1);
		}
		throw new ParseException(442, "ASN.1 string expected, found tag " + t);
	}

	/**
	 The whole next element (tag, length and contents).
	 */
	public byte[] readBytes() {
		int from = pos;
		skip();
		return Arrays.copyOfRange(data, from, pos);
	}

	/**
	 The contents of the next element, whatever its tag.
	 */
	public byte[] readValue() {
		int from = pos;
		header(-1);
		if (length >= 0)
			return content(-1);
		// An indefinite value's contents are its inner elements without the end marker.
		pos = from;
		enterTag(tag);
		byte[] b = readRemaining();
		exitTag();
		return b;
	}

	/**
	 What is left of the current element's contents.
	 */
	public byte[] readRemaining() {
		int from = pos;
		while (hasMore())
			skip();
		return Arrays.copyOfRange(data, from, pos);
	}

	public void mark() {
		markPos = pos;
	}

	/**
	 The bytes read since the mark.
	 */
	public byte[] getMarkedBytes() {
		return Arrays.copyOfRange(data, markPos, pos);
	}

	// reads the header at pos into tag, length (-1: indefinite) and start
	private void header(int expectedTag) {
		// Inside an indefinite element the bound is the end of the data.
		int limit = end == -1 ? data.length : end;
		if (pos >= limit)
			throw new ParseException(441, "ASN.1 element expected at " + pos);
		tag = data[pos] & 0xFF;
		if (expectedTag != -1 && tag != expectedTag)
			throw new ParseException(442, "ASN.1 tag " + expectedTag + " expected, found " + tag + " at " + pos);
		int p = pos + 1;
		if (p >= limit)
			throw new ParseException(441, "ASN.1 length missing at " + p);
		int first = data[p++] & 0xFF;
		if (first == 0x80) {
			// Only a constructed element, bit 0x20 of the tag, may have an indefinite length.
			if ((tag & 0x20) == 0)
				throw new ParseException(441, "Indefinite length of a primitive element at " + pos);
			length = -1;
		} else if (first < 0x80) {
			length = first;
		} else {
			int n = first & 0x7F;
			// At most four length bytes; a four-byte length with its top bit set turns negative
			// and is refused. Example: 82 01 00 is 256.
			if (n > 4 || p + n > limit)
				throw new ParseException(441, "Bad ASN.1 length at " + pos);
			length = 0;
			for (int i = 0; i < n; i++)
				length = (length << 8) | (data[p++] & 0xFF);
			if (length < 0)
				throw new ParseException(441, "Bad ASN.1 length at " + pos);
		}
		start = p;
		// So no copy or skip runs past the enclosing element.
		if (length > limit - start)
			throw new ParseException(441, "ASN.1 element truncated at " + pos);
	}

	// the contents of a definite-length element with the given tag
	private byte[] content(int expectedTag) {
		header(expectedTag);
		if (length < 0)
			throw new ParseException(441, "Indefinite length where a primitive element is expected at " + pos);
		pos = start + length;
		return Arrays.copyOfRange(data, start, pos);
	}

	// moves past the next element
	private void skip() {
		header(-1);
		if (length >= 0) {
			pos = start + length;
			return;
		}
		// An indefinite element is walked through to find its end.
		enterTag(tag);
		exitTag();
	}
}
