package ElroTra;

// An ERR packet in reply to the last packet received.
class ErrorResult implements CommandResult {
	private final SessionStatus status;
	private final SqlError error;

	public ErrorResult(SessionStatus status, SqlError error) {
		this.status = status;
		this.error = error;
	}

	@Override
	public void execute() {
		Responder responder = status.getResponder();
		responder.send(PacketBuilder.errorPacket(responder.nextSequence(), error, status.getCharset()));
	}

	@Override
	public long getResultCount() {
		return -1;
	}
}
