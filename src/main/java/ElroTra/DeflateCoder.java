package ElroTra;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** 
 Deflate coder (RFC 1951). Each call codes the pending input as one block
 of fixed Huffman codes, with LZ77 matches found in a ReadBuffer window;
 startFlush ends the output on a byte boundary by an empty stored block
 (sync flush), finish adds the final block.
 */
class DeflateCoder extends InflaterBase {
	private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
	private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
	private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
	private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
	private static final int HISTORY = 32768;

	private final ReadBuffer buffer = new ReadBuffer();
	// last position + 1 of each 3-byte hash
	private final long[] head = new long[1 << 15];
	private long position;
	private boolean ended;

	private final InputStream source = new InputStream() {
		public int read() {
			return readByte();
		}
	};

	public DeflateCoder() {
		stream = new BitStream();
		buffer.allocate(HISTORY, 258, 4096);
		reset();
	}

	@Override
	public void reset() {
		super.reset();
		Arrays.fill(head, 0);
		position = 0;
		ended = false;
	}

	@Override
	public int decode(byte[] output, int offset, int count) throws ParseException {
		if (inputPos < inputEnd) {
			try {
				codeBlock();
			} catch (IOException ex) {
				throw new RuntimeWrappedException(ex);
			}
		}
		if (mode == 1) {
			mode = 2;
			return readSynced(output, offset, count);
		}
		if (mode == 3 && !ended) {
			ended = true;
			stream.writeBits(1, 1);
			stream.writeBits(1, 2);
			writeLiteral(256);
			stream.flushBits();
		}
		return readInto(output, offset, count);
	}

	private void codeBlock() throws IOException {
		if (mode == 2) {
			mode = 0;
		}
		buffer.setInput(source);
		if (position == 0) {
			buffer.reset();
		} else {
			buffer.eof = false;
			if (buffer.start + buffer.pos > buffer.maxForward) {
				buffer.slide();
			}
			buffer.fill();
		}
		stream.writeBits(0, 1);
		stream.writeBits(1, 2);
		while (buffer.available() > 0) {
			int length = 1;
			int avail = buffer.available();
			if (avail >= 3) {
				int h = ((buffer.byteAt(0) & 0xff) << 7 ^ (buffer.byteAt(1) & 0xff) << 4 ^ (buffer.byteAt(2) & 0xff)) & 0x7fff;
				long distance = position + 1 - head[h];
				if (head[h] > 0 && distance <= HISTORY) {
					length = buffer.matchLength(0, (int) distance - 1, Math.min(258, avail));
				}
				if (length >= 3) {
					writeMatch(length, (int) distance);
				}
			}
			if (length < 3) {
				length = 1;
				writeLiteral(buffer.byteAt(0) & 0xff);
			}
			for (int i = 0; i < length; i++) {
				if (buffer.available() >= 3) {
					head[((buffer.byteAt(0) & 0xff) << 7 ^ (buffer.byteAt(1) & 0xff) << 4 ^ (buffer.byteAt(2) & 0xff)) & 0x7fff] = position + 1;
				}
				position++;
				buffer.moveNext();
			}
		}
		writeLiteral(256);
		buffer.clearInput();
	}

	private void writeCode(int code, int bits) {
		stream.writeBits(Integer.reverse(code) >>> (32 - bits), bits);
	}

	private void writeLiteral(int value) {
		if (value < 144) {
			writeCode(0x30 + value, 8);
		} else if (value < 256) {
			writeCode(0x190 + value - 144, 9);
		} else if (value < 280) {
			writeCode(value - 256, 7);
		} else {
			writeCode(0xc0 + value - 280, 8);
		}
	}

	private void writeMatch(int length, int distance) {
		int i = LENGTH_BASE.length - 1;
		while (LENGTH_BASE[i] > length) {
			i--;
		}
		writeLiteral(257 + i);
		stream.writeBits(length - LENGTH_BASE[i], LENGTH_EXTRA[i]);
		int d = DIST_BASE.length - 1;
		while (DIST_BASE[d] > distance) {
			d--;
		}
		writeCode(d, 5);
		stream.writeBits(distance - DIST_BASE[d], DIST_EXTRA[d]);
	}
}
