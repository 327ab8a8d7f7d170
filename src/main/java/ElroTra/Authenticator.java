/*
 * Runs the server side of a mysql_native_password login. buildHandshake makes the greeting and the
 * scramble. processScramble reads the client's reply: either an SSLRequest that starts TLS, or a
 * HandshakeResponse with the user, auth data, database and plugin. A client naming another plugin
 * is sent an AuthSwitchRequest, and its answer comes to processAuthSwitch. Both paths end in
 * verify, which compares the response with a token built from the stored credentials and the same
 * scramble, so buildHandshake must come first and the scramble must stay unchanged until verify.
 * state records the stage reached.
 */
package ElroTra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

// Login by mysql_native_password: the greeting with a 20-byte scramble, the client's HandshakeResponse41
// (or its SSLRequest first), an AuthSwitchRequest for a client that offers another plugin, then OK or ERR.
class Authenticator {
	static final String PLUGIN = "mysql_native_password";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String clientKey;
	private final ServerConfig config;
	private final ConnectionServer server;
	private AuthState state = AuthState.SentScramble;
	private byte[] scramble;
	private String userName;
	private String database;
	private byte[] authResponse;
	private Properties authOptions;
	private EventLogger logger;
	private ServerInfo serverInfo;

	public Authenticator(String clientKey, ServerConfig config, ConnectionServer server) {
		this.clientKey = clientKey;
		this.config = config;
		this.server = server;
	}

	public AuthState getState() {
		return state;
	}

	public String getUserName() {
		return userName;
	}

	public String getDatabase() {
		return database;
	}

	public byte[] getAuthResponse() {
		return authResponse;
	}

	public void setAuthOptions(Properties options) {
		authOptions = options;
	}

	public void setLogger(EventLogger logger) {
		this.logger = logger;
	}

	// The Initial Handshake v10 packet.
	public byte[] buildHandshake(int sequence, int connectionId, boolean keepScramble, Properties options) throws Exception {
		// Bytes are drawn from 1 to 126, so the scramble holds no zero byte; it is also sent
		// followed by a terminating zero.
		if (scramble == null || !keepScramble) {
			scramble = new byte[20];
			for (int i = 0; i < scramble.length; i++)
				scramble[i] = (byte) (1 + RANDOM.nextInt(126));
		}
		// The capability flags are split: the low 16 bits go before the status word and the high
		// 16 bits after it.
		long flags = config.negotiator.flags;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(10);
		out.writeBytes(options.getProperty("variable.version", "8.0.36-Examplesoft").getBytes(TextEncoding.DEFAULT));
		out.write(0);
		PacketBuilder.writeInt(out, connectionId);
		out.write(scramble, 0, 8);
		out.write(0);
		PacketBuilder.writeShort(out, (int) flags);
		out.write(255);
		PacketBuilder.writeShort(out, PacketBuilder.STATUS);
		PacketBuilder.writeShort(out, (int) (flags >> 16));
		// The auth data length is the 20 scramble bytes plus the terminator. Ten reserved zero
		// bytes follow, then the last 12 scramble bytes, since the first 8 went out earlier.
		out.write(scramble.length + 1);
		out.write(new byte[10]);
		out.write(scramble, 8, 12);
		out.write(0);
		out.writeBytes(PLUGIN.getBytes(TextEncoding.DEFAULT));
		out.write(0);
		return PacketBuilder.frame((byte) sequence, out.toByteArray());
	}

	public byte[] processScramble(byte[] payload, CapabilityNegotiator negotiator, ServerInfo info) {
		serverInfo = info;
		PacketReader reader = new PacketReader(payload);
		// The flags are read as unsigned. The next int, the maximum packet size, is ignored, then
		// come the charset id and 23 filler bytes.
		long flags = reader.readInt() & 0xFFFFFFFFL;
		reader.readInt();
		info.setCharsetId(reader.readByte());
		reader.readBytes(23);
		// Only flags that both the client sends and the server offers are kept for the session.
		info.setClientFlags(flags & negotiator.flags);
		// An SSLRequest ends after the filler bytes, so an empty remainder identifies it; the
		// empty reply means nothing is sent back.
		if (reader.remaining() == 0) {
			// SSLRequest: TLS starts now, and the HandshakeResponse comes over it.
			if ((flags & CapabilityNegotiator.CLIENT_SSL) != 0 && server.offersTls()) {
				try {
					server.startTls(clientKey);
				} catch (IOException e) {
					throw new RuntimeWrappedException(e);
				}
			}
			return new byte[0];
		}
		Charset charset = info.getCharset();
		userName = reader.readNullString(charset);
		// How the auth response is framed depends on the client's flags: a length-encoded length,
		// a single length byte, or null-terminated text.
		if ((flags & CapabilityNegotiator.CLIENT_PLUGIN_AUTH_LENENC_CLIENT_DATA) != 0)
			authResponse = reader.readBytes((int) reader.readLength());
		else if ((flags & CapabilityNegotiator.CLIENT_SECURE_CONNECTION) != 0)
			authResponse = reader.readBytes(reader.readByte());
		else
			authResponse = reader.readNullString(charset).getBytes(charset);
		if ((flags & CapabilityNegotiator.CLIENT_CONNECT_WITH_DB) != 0 && reader.remaining() > 0) {
			database = reader.readNullString(charset);
			// An empty database name counts as no database.
			if (database.length() == 0)
				database = null;
		}
		// A client without plugin auth is taken to use the native password plugin.
		String plugin = (flags & CapabilityNegotiator.CLIENT_PLUGIN_AUTH) != 0 && reader.remaining() > 0 ? reader.readNullString(charset) : PLUGIN;
		if (!PLUGIN.equals(plugin)) {
			state = AuthState.AuthSwitch;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0xFE);
			out.writeBytes(PLUGIN.getBytes(TextEncoding.DEFAULT));
			out.write(0);
			// The switch request carries the same scramble, so the client's answer in
			// processAuthSwitch is checked against it.
			out.writeBytes(scramble);
			out.write(0);
			return PacketBuilder.frame(Packet.nextSequence(info.getSequence()), out.toByteArray());
		}
		return verify();
	}

	public byte[] processAuthSwitch(byte[] payload) {
		authResponse = payload;
		return verify();
	}

	// OK when the response is SHA1(password) XOR SHA1(scramble + SHA1(SHA1(password))), else ERR 1045.
	private byte[] verify() {
		UserAccount account = config.catalog.findUser(userName);
		// The reply's sequence number follows the client's last packet.
		byte sequence = Packet.nextSequence(serverInfo.getSequence());
		// An unknown user and a wrong token fail the same way, with ERR.
		if (account != null && Arrays.equals(authResponse, token(account.getCredentials()))) {
			state = AuthState.Authenticated;
			return PacketBuilder.frame(sequence, PacketBuilder.okPayload(0, 0, 0, ""));
		}
		// The message reports YES when any auth data was sent.
		String message = ConfigUtils.format("Access denied for user '{0}' (using password: {1})", userName, authResponse.length > 0 ? "YES" : "NO");
		logger.log(0, clientKey, message);
		return PacketBuilder.errorPacket(sequence, SqlError.AUTH_FAILED.withMessage(message), TextEncoding.DEFAULT);
	}

	private byte[] token(String password) {
		// An empty stored password gives an empty token, which matches a client that sends no auth
		// data.
		if (password.length() == 0)
			return new byte[0];
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] stage1 = sha1.digest(password.getBytes(TextEncoding.DEFAULT));
			byte[] stage2 = sha1.digest(stage1);
			// update followed by digest(stage2) hashes scramble + stage2. Each digest call resets
			// the MessageDigest, so one instance serves all three hashes.
			sha1.update(scramble);
			byte[] mask = sha1.digest(stage2);
			// XOR of SHA1(password) with the mask gives the 20-byte token the client must send.
			for (int i = 0; i < stage1.length; i++)
				stage1[i] ^= mask[i];
			return stage1;
		} catch (Exception e) {
			throw new RuntimeWrappedException(e);
		}
	}
}
