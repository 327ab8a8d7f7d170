/*
 * Works in two modes. Fed by append, it buffers client bytes, and nextPacket splits them into
 * packets by their 4-byte headers, joins continued parts and passes each sequence number to the
 * ServerInfo. Built over a payload, its read methods decode little-endian integers, length-encoded
 * values and strings from a moving position.
 */
package ElroTra;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

// Frames the bytes a client sends into packets; over one payload, reads its fields.
class PacketReader {
	private final ServerInfo serverInfo;
	private long flags;
	private byte[] buffer = new byte[0];
	private int position;

	public PacketReader(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public PacketReader(byte[] payload) {
		this(payload, 0);
	}

	PacketReader(byte[] payload, int position) {
		this.serverInfo = null;
		this.buffer = payload;
		this.position = position;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public void append(byte[] data, int offset, int length) {
		// Keeps only the unread bytes, so consumed packets are dropped and position restarts at
		// zero.
		byte[] joined = new byte[buffer.length - position + length];
		System.arraycopy(buffer, position, joined, 0, buffer.length - position);
		System.arraycopy(data, offset, joined, buffer.length - position, length);
		buffer = joined;
		position = 0;
	}

	// The next whole packet, its parts of 16 MB joined, or null while it is incomplete.
	public Packet nextPacket() {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		int at = position;
		byte sequence;
		int size;
		do {
			// Nothing is consumed until every part is whole, so the next call rescans from
			// position.
			if (buffer.length - at < 4)
				return null;
			size = (buffer[at] & 0xFF) | (buffer[at + 1] & 0xFF) << 8 | (buffer[at + 2] & 0xFF) << 16;
			sequence = buffer[at + 3];
			if (buffer.length - at - 4 < size)
				return null;
			payload.write(buffer, at + 4, size);
			at += 4 + size;
		} while (size == 0xFFFFFF);
		// The length counts every part's header and payload bytes.
		Packet packet = new Packet(payload.toByteArray(), sequence, at - position);
		position = at;
		serverInfo.setSequence(sequence);
		return packet;
	}

	public int remaining() {
		return buffer.length - position;
	}

	public int readByte() {
		return buffer[position++] & 0xFF;
	}

	public int readShort() {
		return readByte() | readByte() << 8;
	}

	public int readInt() {
		// Little-endian: the bytes 01 02 03 04 give 0x04030201.
		return readShort() | readShort() << 16;
	}

	public long readLong() {
		return (readInt() & 0xFFFFFFFFL) | (long) readInt() << 32;
	}

	public byte[] readBytes(int count) {
		byte[] bytes = new byte[count];
		System.arraycopy(buffer, position, bytes, 0, count);
		position += count;
		return bytes;
	}

	// A length-encoded integer.
	public long readLength() {
		// A first byte below 0xFC is the value itself. 0xFC, 0xFD and 0xFE are followed by 2, 3 or
		// 8 value bytes.
		int first = readByte();
		if (first == 0xFC)
			return readShort();
		if (first == 0xFD)
			return readShort() | readByte() << 16;
		if (first == 0xFE)
			return readLong();
		return first;
	}

	public String readLengthString(Charset charset) {
		return new String(readBytes((int) readLength()), charset);
	}

	// A string ended by a zero byte (or by the end of the payload).
	public String readNullString(Charset charset) {
		int end = position;
		while (end < buffer.length && buffer[end] != 0)
			end++;
		String text = new String(buffer, position, end - position, charset);
		// Skips the zero byte, or stops at the end of the payload when there is none.
		position = Math.min(end + 1, buffer.length);
		return text;
	}

	public byte[] readRest() {
		return readBytes(buffer.length - position);
	}
}
