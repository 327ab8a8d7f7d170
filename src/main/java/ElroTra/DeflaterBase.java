package ElroTra;

/** 
 The base class for deflaters.
 */
abstract class DeflaterBase {
	byte[] window;
	int windowHead;
	int windowTail;
	byte[] input;
	int inputPos;
	int inputEnd;
	long totalRead;
	BitStream stream;
	int mode; // 0: active; 1: flushing; 2: flushed; 3: finished.

	/** 
	 Resets the instance.
	 */
	public void reset() {
		mode = 0;
		totalRead = 0;
		stream.reset();
		windowHead = 1;
		windowTail = 1;
	}

	/** 
	 Returns true if the input is consumed.
	 */
	public boolean isInputConsumed() {
		// Consumed also needs the encoded output drained from the stream.
		return inputPos == inputEnd && stream.isEmpty();
	}

	/** 
	 Returns true if flushed.
	 */
	public boolean isFlushed() {
		return mode == 2 && stream.isEmpty();
	}

	/** 
	 Returns true if the instance is idle.
	 */
	public boolean isIdle() {
		return mode == 0 && stream.isEmpty();
	}

	/** 
	 Reads bytes into the supplied buffer.
	 @param output The output buffer.
	 @param offset The offset.
	 @param count The number of bytes to read.
	 @return The number of data copied to the supplied buffer.
	 */
	public int readInto(byte[] output, int offset, int count) {
		int total = stream.read(output, offset, count);
		// totalRead counts output bytes handed out, not input read.
		totalRead += total;
		return total;
	}

	/** 
	 Reads bytes into the supplied buffer after writing a sync marker for pending bits.
	 @param output The output buffer.
	 @param offset The offset.
	 @param count The number of bytes to read.
	 @return The number of data copied to the supplied buffer.
	 */
	public int readSynced(byte[] output, int offset, int count) {
		// Written only when bits are pending, so output already on a byte boundary gets nothing
		// extra.
		if (stream.pendingBits > 0) {
			// An empty stored block: three header bits of 0, padding to a byte, then length 0 and
			// its complement, so everything written so far can be decoded.
			stream.writeBits(0, 3);
			stream.flushBits();
			stream.writeBits(0x0000, 16);
			stream.writeBits(0xffff, 16);
		}
		return readInto(output, offset, count);
	}

	/** 
	 Compresses the input into the output buffer.
	 @param output The output buffer.
	 @param offset The offset.
	 @param count The number of bytes to read.
	 */
	public abstract int deflate(byte[] output, int offset, int count) throws ParseException;

	/** 
	 Sets the input data.
	 @param input The input data.
	 @param offset The starting offset.
	 @param count The number of bytes to read.
	 */
	public void setInput(byte[] input, int offset, int count) {
		this.input = input;
		inputPos = offset;
		// inputEnd is exclusive.
		inputEnd = offset + count;
	}

	/** 
	 Starts flushing.
	 */
	public void startFlush() {
		mode = 1;
	}

	/** 
	 Marks the instance as finished.
	 */
	public void finish() {
		mode = 3;
	}

	int readByte() {
		if (inputPos < inputEnd) {
			// Masking gives 0 to 255, so -1 stands only for the end of the input.
			return input[inputPos++] & 0xff;
		} else {
			return -1;
		}
	}

}
