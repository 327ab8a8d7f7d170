package ElroTra;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

/**
 * Where write tasks put their output: the serializer settings, the encoding
 * and the output buffer.
 */
class WriteContext {
	private final Properties config;
	private final String encoding;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public WriteContext(Properties config, String encoding) {
		this.config = config;
		this.encoding = encoding;
	}

	public Properties getConfig() {
		return config;
	}

	public String getEncoding() {
		return encoding;
	}

	public ByteArrayOutputStream getOutput() {
		return output;
	}
}
