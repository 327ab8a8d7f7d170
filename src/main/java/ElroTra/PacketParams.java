package ElroTra;

// One packet to send: its header byte and payload (key and salt for an encrypted channel).
interface PacketParams {
	int getHeader();

	byte[] getPayload();

	byte[] getKey();

	byte[] getSalt();
}
