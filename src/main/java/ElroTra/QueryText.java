package ElroTra;

import java.nio.charset.Charset;

// A command packet once logged in: its command byte and, for the commands that carry one, the text.
class QueryText extends Packet {
	public final String text;

	private QueryText(byte[] payload, String text) {
		super(payload, (byte) 0, payload.length + 4);
		this.text = text;
	}

	public static QueryText decode(byte[] payload, Charset charset) throws QueryDecodeException {
		if (payload.length == 0)
			throw new QueryDecodeException("The command packet is empty.");
		return new QueryText(payload, new String(payload, 1, payload.length - 1, charset));
	}
}
