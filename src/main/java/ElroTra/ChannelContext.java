package ElroTra;

import java.io.ByteArrayOutputStream;

// The channel a reply is written to: its session, the output it collects in and the client's capability flags.
interface ChannelContext {
	ClientSession getSession();

	ByteArrayOutputStream getOutput();

	// Sends what the output holds.
	void flush();

	long getFlags();
}
