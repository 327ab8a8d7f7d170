package ElroTra;

import java.nio.charset.Charset;

// What the server knows of one connection: the last sequence number and the client's flags and charset.
interface ServerInfo {
	byte getSequence();

	void setSequence(byte sequence);

	long getClientFlags();

	void setClientFlags(long flags);

	int getCharsetId();

	void setCharsetId(int id);

	Charset getCharset();
}
