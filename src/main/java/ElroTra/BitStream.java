package ElroTra;

/** 
 Writes bits least significant first, as deflate packs them, and queues the
 whole bytes until they are read.
 */
class BitStream {
	/** Number of bits in the byte not yet complete. */
	int pendingBits;
	private int bitBuffer;
	private byte[] data = new byte[4096];
	private int head;
	private int tail;

	public void reset() {
		pendingBits = 0;
		bitBuffer = 0;
		head = 0;
		tail = 0;
	}

	/** 
	 Returns true if no whole byte waits to be read.
	 */
	public boolean isEmpty() {
		return head == tail;
	}

	public void writeBits(int value, int nbits) {
		for (int i = 0; i < nbits; i++) {
			bitBuffer |= ((value >>> i) & 1) << pendingBits;
			if (++pendingBits == 8) {
				put();
			}
		}
	}

	/** 
	 Completes the current byte with zero bits.
	 */
	public void flushBits() {
		if (pendingBits > 0) {
			put();
		}
	}

	public int read(byte[] output, int offset, int count) {
		int n = Math.min(count, tail - head);
		System.arraycopy(data, head, output, offset, n);
		head += n;
		return n;
	}

	private void put() {
		if (tail == data.length) {
			byte[] grown = new byte[Math.max(data.length, 2 * (tail - head))];
			System.arraycopy(data, head, grown, 0, tail - head);
			tail -= head;
			head = 0;
			data = grown;
		}
		data[tail++] = (byte) bitBuffer;
		bitBuffer = 0;
		pendingBits = 0;
	}
}
