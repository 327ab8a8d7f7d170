package ElroTra;

/** CBC-MAC: the last block of the block cipher in CBC mode with a zero IV; a short last block is padded with zeros. */
class CbcMac {
	private SymmetricAlgorithm cipher;
	private byte[] key;
	private CipherEngine engine;
	private byte[] buffer;
	private int count;
	private byte[] mac;

	CbcMac(SymmetricAlgorithm cipher, byte[] key) {
		this.cipher = cipher;
		this.key = key;
	}

	void initialize() throws CipherException {
		cipher.setMode(1);
		cipher.setPadding(1);
		int size = cipher.getBlockSize() / 8;
		engine = cipher.createEncryptor(key, new byte[size]);
		buffer = new byte[size];
		mac = new byte[size];
		count = 0;
	}

	void processByte(byte b) throws CipherException {
		buffer[count++] = b;
		if (count == buffer.length) {
			engine.transformBlock(buffer, 0, count, mac, 0);
			count = 0;
		}
	}

	/** Adds data to the MAC; the output arguments are not used. */
	void processBlock(byte[] data, int offset, int length, byte[] output, int outputOffset) throws CipherException {
		for (int i = 0; i < length; i++)
			processByte(data[offset + i]);
	}

	void processFinal(byte[] data, int offset, int length) throws CipherException {
		processBlock(data, offset, length, null, 0);
		while (count != 0)
			processByte((byte) 0);
	}

	byte[] getMac() {
		return mac;
	}
}
