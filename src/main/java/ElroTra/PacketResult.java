/*
 * When executed, sends the bytes through the responder unless there are none, and reports its
 * result count as -1.
 */
package ElroTra;

// A reply of packets already built.
class PacketResult implements CommandResult {
	private final byte[] data;
	private final Responder responder;

	public PacketResult(byte[] data, Responder responder) {
		this.data = data;
		this.responder = responder;
	}

	@Override
	public void execute() {
		if (data.length > 0)
			responder.send(data);
	}

	@Override
	public long getResultCount() {
		return -1;
	}
}
