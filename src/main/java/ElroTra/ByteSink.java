package ElroTra;

/**
 * Takes the bytes a processing stage puts out.
 */
interface ByteSink {
	void write(byte[] data, int offset, int length);
}
