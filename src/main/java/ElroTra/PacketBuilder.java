/*
 * Static helpers that lay out MySQL protocol bytes: a payload is built in a ByteArrayOutputStream
 * from little-endian integers and length-encoded values, then framed with its 4-byte header. Every
 * status field is written as STATUS.
 */
package ElroTra;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

// Builds packets: the header, OK, ERR and EOF, and length-encoded fields.
final class PacketBuilder {
	// The flags these packet layouts follow: 4.1 protocol, its authentication and transactions, OK for EOF.
	public static final long DEFAULT_FLAGS = 0x1 | 0x2 | 0x4 | 0x8 | 0x200 | 0x800 | 0x2000 | 0x8000 | 0x20000 | 0x40000 | 0x80000 | 0x100000 | 0x200000 | 0x1000000;
	/**
	 * The flag bit that endPayload tests in the client's flags to choose how rows end.
	 */
	static final long CLIENT_DEPRECATE_EOF = 0x1000000;
	// SERVER_STATUS_AUTOCOMMIT
	static final int STATUS = 2;

	public static byte[] frame(byte sequence, byte[] payload) {
		byte[] packet = new byte[payload.length + 4];
		// The length goes in three bytes, low byte first; a 300-byte payload gives 0x2C 0x01 0x00.
		packet[0] = (byte) payload.length;
		packet[1] = (byte) (payload.length >> 8);
		packet[2] = (byte) (payload.length >> 16);
		packet[3] = sequence;
		System.arraycopy(payload, 0, packet, 4, payload.length);
		return packet;
	}

	/**
	 * ERR layout: 0xFF, a 2-byte error code, '#', the SQL state, then the message. String.valueOf
	 * writes a null message as "null".
	 */
	public static byte[] errorPacket(byte sequence, SqlError error, Charset charset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xFF);
		writeShort(out, error.getCode());
		out.write('#');
		out.writeBytes(error.getSqlState().getBytes(charset));
		out.writeBytes(String.valueOf(error.getMessage()).getBytes(charset));
		return frame(sequence, out.toByteArray());
	}

	/**
	 * OK layout: 0x00, the affected rows and last insert id as length-encoded integers, the
	 * status, the warning count, then the info text.
	 */
	public static byte[] okPayload(long affectedRows, long lastInsertId, int warnings, String info) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		writeLength(out, affectedRows);
		writeLength(out, lastInsertId);
		writeShort(out, STATUS);
		writeShort(out, warnings);
		out.writeBytes(info.getBytes(TextEncoding.DEFAULT));
		return out.toByteArray();
	}

	public static byte[] eofPayload() {
		// 0xFE, two bytes of zero warnings, then the two status bytes.
		return new byte[] { (byte) 0xFE, 0, 0, STATUS, 0 };
	}

	// The end of rows: EOF, or an OK with the EOF header for a client that deprecates EOF.
	public static byte[] endPayload(long clientFlags) {
		// The OK form keeps the 0xFE header, followed by zero affected rows, zero insert id, the
		// status and zero warnings.
		return (clientFlags & CLIENT_DEPRECATE_EOF) != 0 ? new byte[] { (byte) 0xFE, 0, 0, STATUS, 0, 0, 0 } : eofPayload();
	}

	/**
	 * Low byte first; ByteArrayOutputStream.write keeps only the low 8 bits of each int.
	 */
	static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >> 8);
	}

	static void writeInt(ByteArrayOutputStream out, long value) {
		writeShort(out, (int) value);
		writeShort(out, (int) (value >> 16));
	}

	static void writeLength(ByteArrayOutputStream out, long value) {
		// Small values take one byte; 300 gives FC 2C 01, 70000 gives FD 70 11 01, and larger
		// values give FE and eight bytes. A negative value takes this first branch and is written
		// as its low byte alone.
		if (value < 251) {
			out.write((int) value);
		} else if (value < 0x10000) {
			out.write(0xFC);
			writeShort(out, (int) value);
		} else if (value < 0x1000000) {
			out.write(0xFD);
			writeShort(out, (int) value);
			out.write((int) (value >> 16));
		} else {
			out.write(0xFE);
			writeInt(out, value);
			writeInt(out, value >> 32);
		}
	}

	static void writeLengthString(ByteArrayOutputStream out, byte[] value) {
		writeLength(out, value.length);
		out.writeBytes(value);
	}
}
