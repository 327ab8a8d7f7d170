package ElroTra;

// Frames a packet with the session's next sequence number. The MySQL protocol has no packet encryption:
// key, salt and encrypted are not used by it.
final class PacketEncoder {
	public static byte[] encode(ClientSession session, int header, byte[] payload, byte[] key, byte[] salt, boolean encrypted, long flags) {
		byte[] body = new byte[payload.length + 1];
		body[0] = (byte) header;
		System.arraycopy(payload, 0, body, 1, payload.length);
		return PacketBuilder.frame(session.responder.nextSequence(), body);
	}
}
