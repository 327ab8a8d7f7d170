package ElroTra;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

/**
 A DER writer. writeTag opens a constructed element and close ends it;
 wrap puts a header around all that was written.
 */
class DerWriter {
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Stack<Object[]> open = new Stack<Object[]>();

	/**
	 Opens an element with the given tag; close() ends it.
	 */
	public void writeTag(int tag) {
		open.push(new Object[] { tag, out });
		out = new ByteArrayOutputStream();
	}

	public void close() {
		Object[] top = open.pop();
		byte[] contents = out.toByteArray();
		out = (ByteArrayOutputStream) top[1];
		write((Integer) top[0], contents);
	}

	/**
	 Puts the given tag and a length around all that was written.
	 */
	public void wrap(int tag) {
		byte[] contents = out.toByteArray();
		out = new ByteArrayOutputStream();
		write(tag, contents);
	}

	/**
	 Writes encoded elements as they are.
	 */
	public void writeBytes(byte[] encoded) {
		out.write(encoded, 0, encoded.length);
	}

	public void writeOid(String oid) {
		String[] parts = oid.split("\\.");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 1; i < parts.length; i++) {
			long value = Long.parseLong(parts[i]);
			if (i == 1)
				value += 40 * Long.parseLong(parts[0]);
			for (int shift = (63 - Long.numberOfLeadingZeros(value | 1)) / 7 * 7; shift > 0; shift -= 7)
				b.write((int) (value >>> shift) & 0x7F | 0x80);
			b.write((int) value & 0x7F);
		}
		write(6, b.toByteArray());
	}

	public void writeNull() {
		write(5, new byte[0]);
	}

	/**
	 Writes a UTF8String.
	 */
	public void writeString(String value) {
		write(12, value.getBytes(StandardCharsets.UTF_8));
	}

	public void writeInteger(BigInteger value) {
		write(2, value.toByteArray());
	}

	public void writeOctetString(byte[] value) {
		write(4, value);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	private void write(int tag, byte[] contents) {
		out.write(tag);
		int n = contents.length;
		if (n < 0x80)
			out.write(n);
		else {
			int bytes = (39 - Integer.numberOfLeadingZeros(n)) / 8;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--)
				out.write(n >>> (8 * i));
		}
		out.write(contents, 0, contents.length);
	}
}
