package ElroTra;

import java.nio.charset.Charset;

/**
 * Converts values to bytes.
 */
public class ByteConverter {

	public ByteConverter() {
	}

	/**
	 * The bytes of a value: byte arrays as they are, other values as their text in the charset; the default for null.
	 */
	public byte[] toBytes(Object value, Charset charset, byte[] defaultValue) {
		if (value == null)
			return defaultValue;
		if (value instanceof byte[])
			return (byte[]) value;
		return ValueConverter.asString(value, null).getBytes(charset);
	}
}
