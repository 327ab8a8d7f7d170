package ElroTra;

// One MySQL packet: a 4-byte header (3-byte little-endian payload length, sequence number) and its payload.
class Packet {
	public byte[] payload;
	public byte sequence;
	// The bytes the packet took on the wire, header included.
	public int length;

	Packet(byte[] payload, byte sequence, int length) {
		this.payload = payload;
		this.sequence = sequence;
		this.length = length;
	}

	// The packet at the start of data, or null while it is incomplete.
	public static Packet parse(byte[] data, long flags) {
		if (data.length < 4)
			return null;
		int size = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16;
		if (data.length < 4 + size)
			return null;
		byte[] payload = new byte[size];
		System.arraycopy(data, 4, payload, 0, size);
		return new Packet(payload, data[3], 4 + size);
	}

	public static byte nextSequence(byte sequence) {
		return (byte) (sequence + 1);
	}

	public static String commandName(int command) {
		switch (command) {
		case 0x01: return "COM_QUIT";
		case 0x02: return "COM_INIT_DB";
		case 0x03: return "COM_QUERY";
		case 0x04: return "COM_FIELD_LIST";
		case 0x0E: return "COM_PING";
		case 0x16: return "COM_STMT_PREPARE";
		case 0x17: return "COM_STMT_EXECUTE";
		case 0x18: return "COM_STMT_SEND_LONG_DATA";
		case 0x19: return "COM_STMT_CLOSE";
		case 0x1A: return "COM_STMT_RESET";
		case 0x1B: return "COM_SET_OPTION";
		default: return "COMMAND " + command;
		}
	}

	public int getCommand() {
		return payload.length > 0 ? payload[0] & 0xFF : -1;
	}

	// The statement id of a COM_STMT_* packet.
	public long getStatementId() {
		return new PacketReader(payload, 1).readInt() & 0xFFFFFFFFL;
	}

	// The body of a COM_STMT_* packet after its statement id.
	public byte[] getPayload() {
		byte[] body = new byte[Math.max(0, payload.length - 5)];
		System.arraycopy(payload, 5, body, 0, body.length);
		return body;
	}
}
