/*
 * Keeps a client connection's protocol state behind ServerInfo: the sequence byte, the client
 * flags and the character-set id, each read and set as is.
 */
package ElroTra;

import java.nio.charset.Charset;

class ConnectionServerInfo implements ServerInfo {
	private final String clientKey;
	private final ConnectionServer server;
	private byte sequence;
	private long clientFlags;
	/**
	 * Starts at 255 until setCharsetId changes it. getCharset looks the id up through TextEncoding
	 * on every call, so it follows the latest setting.
	 */
	private int charsetId = 255;

	public ConnectionServerInfo(String clientKey, ConnectionServer server) {
		this.clientKey = clientKey;
		this.server = server;
	}

	@Override
	public byte getSequence() {
		return sequence;
	}

	@Override
	public void setSequence(byte sequence) {
		this.sequence = sequence;
	}

	@Override
	public long getClientFlags() {
		return clientFlags;
	}

	@Override
	public void setClientFlags(long flags) {
		clientFlags = flags;
	}

	@Override
	public int getCharsetId() {
		return charsetId;
	}

	@Override
	public void setCharsetId(int id) {
		charsetId = id;
	}

	@Override
	public Charset getCharset() {
		return TextEncoding.forId(charsetId);
	}
}
