package ElroTra;

import java.io.ByteArrayOutputStream;

/**
 * One client's connection: the character set its replies are written in and
 * the buffer they collect in before they go out.
 */
public class ClientConnection {
	private final String encoding;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public ClientConnection(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public ByteArrayOutputStream getOutput() {
		return output;
	}
}
