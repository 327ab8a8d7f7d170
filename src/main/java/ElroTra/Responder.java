package ElroTra;

// Sends reply bytes to one client.
interface Responder {
	void send(byte[] data);

	// The sequence number of the next packet sent (one more than the last received or sent).
	byte nextSequence();
}
