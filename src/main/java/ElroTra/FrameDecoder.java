/*
 * Reassembles size-prefixed frames from bytes pushed through a ByteProcessor. feed hands raw input
 * to the processor, and the processor's output goes through a BufferSink into the internal buffer.
 * nextFrame then cuts at most one complete frame from the front of that buffer per call, returning
 * null until enough bytes have arrived.
 */
package ElroTra;

import java.io.ByteArrayOutputStream;

final class FrameDecoder {
	private final ByteProcessor source;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private long totalFrameSize = 0;

	public void setExpectedLength(long totalFrameSize) {
		this.totalFrameSize = totalFrameSize;
	}

	public void feed(byte[] buffer, int offset, int len) {
		source.process(buffer, offset, len);
	}

	public FrameDecoder(ByteProcessor source) {
		this.source = source;
		source.setOutput(new BufferSink(buffer));
	}

	public Frame nextFrame() throws Exception {
		if (buffer.size() < 4) // too little data buffered yet
			return null;

		byte[] avail = buffer.toByteArray();
		// The frame is copied from offset 0, so the size read here counts the four prefix bytes
		// too; for example, a size of 10 with 15 bytes buffered yields a 10-byte frame and keeps 5
		// bytes.
		int frameSize = ByteUtils.toInt(avail, 0, 4); // the frame size
		int len = avail.length - frameSize;

		// The frame is still incomplete, so the buffer is left untouched and the call returns
		// null.
		if (len < 0)
			return null;

		byte[] cut = new byte[frameSize];
		System.arraycopy(avail, 0, cut, 0, frameSize);

		Frame frame = new Frame(cut);

		// The bytes after the frame are written back, so the next call starts at the following
		// frame's size prefix.
		buffer.reset();
		buffer.write(avail, frameSize, len);

		return frame;
	}

	class BufferSink implements ByteSink {
		private ByteArrayOutputStream target;

		public BufferSink(ByteArrayOutputStream target) {
			this.target = target;
		}

		@Override
		public void write(byte[] data, int offset, int length) {
			target.write(data, offset, length);
		}
	}
}
