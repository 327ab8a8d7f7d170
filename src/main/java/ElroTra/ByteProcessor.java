package ElroTra;

/**
 * A stage that bytes pass through on their way to the frame decoder. This one
 * hands them on unchanged (no security layer); a decompressing or decrypting
 * stage overrides process.
 */
class ByteProcessor {
	protected ByteSink output;

	public void setOutput(ByteSink output) {
		this.output = output;
	}

	public void process(byte[] data, int offset, int length) {
		output.write(data, offset, length);
	}
}
