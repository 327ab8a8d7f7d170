package ElroTra;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Encodes content as a length-encoded string of the MySQL protocol.
 */
final class PayloadEncoder {
	/**
	 * Reads size bytes of the content (all of it if size is -1) into the buffer
	 * and returns them behind their length. Text content (UTF-8) is written in
	 * the given encoding; binary content as it is.
	 */
	public static byte[] encode(ByteArrayBuilder buffer, String encoding, InputStream content, long size, boolean text)
			throws IOException {
		byte[] chunk = new byte[4096];
		int n;
		while ((size < 0 || buffer.length() < size)
				&& (n = content.read(chunk, 0, size < 0 ? chunk.length : (int) Math.min(chunk.length, size - buffer.length()))) > 0) {
			buffer.appendRange(chunk, 0, n);
		}
		byte[] data = buffer.toByteArray();
		if (text) {
			data = new String(data, StandardCharsets.UTF_8).getBytes(Charset.forName(encoding));
		}
		long len = data.length;
		ByteArrayBuilder out = new ByteArrayBuilder();
		if (len < 251) {
			out.write((int) len);
		} else {
			int bytes = len < 0x10000 ? 2 : (len < 0x1000000 ? 3 : 8);
			out.write(bytes == 2 ? 0xfc : (bytes == 3 ? 0xfd : 0xfe));
			for (int i = 0; i < bytes; i++) {
				out.write((int) (len >> (8 * i)));
			}
		}
		return out.append(data).toByteArray();
	}
}
