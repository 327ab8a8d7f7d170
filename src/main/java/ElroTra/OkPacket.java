/*
 * Gives the body of a MySQL OK packet as packet parameters with header byte 0, and with no key or
 * salt.
 */
package ElroTra;

class OkPacket implements PacketParams {
	private final byte[] payload;

	public OkPacket(long affectedRows, int lastInsertId, int warnings, String info) {
		byte[] ok = PacketBuilder.okPayload(Math.max(affectedRows, 0), lastInsertId, warnings, info);
		// A negative row count is raised to 0, and the builder's leading 0x00 byte is dropped
		// because getHeader supplies it.
		payload = java.util.Arrays.copyOfRange(ok, 1, ok.length);
	}

	@Override
	public int getHeader() {
		return 0;
	}

	@Override
	public byte[] getPayload() {
		return payload;
	}

	@Override
	public byte[] getKey() {
		return null;
	}

	@Override
	public byte[] getSalt() {
		return null;
	}
}
