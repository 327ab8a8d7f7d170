/*
 * Accepts TCP clients on a background thread and serves each one on its own thread. Each thread
 * reads length-prefixed packets and passes them to a per-client ProtocolHandler opened from the
 * RequestHandler. Clients are kept under a numeric string key in a shared table, which send,
 * flush, startTls and close use to reach a client's socket and buffered stream. Output is
 * buffered, so nothing reaches a client until a flush. TLS is offered only when a key store is
 * configured, and startTls switches a live connection to it.
 */
package ElroTra;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

// The TCP listener of the remoting daemon: one thread and one protocol handler per client, TLS on request.
public class ConnectionServer implements BackendSource, AuthOptionsSource {
	private final RequestHandler handler;
	private final Properties settings;
	private final ServerCatalog catalog;
	private final EventLogger logger;
	private SSLContext sslContext;
	private ServerSocket listener;
	private final Hashtable<String, Client> clients = new Hashtable<String, Client>();
	private int lastKey;

	public ConnectionServer(RequestHandler handler, Properties settings) throws Exception {
		this.handler = handler;
		this.settings = settings;
		this.catalog = new ServerCatalog(settings);
		this.logger = new EventLogger(System.err, ConfigUtils.intOrDefault(settings.getProperty("logLevel"), 2));
		String keyStore = settings.getProperty("keyStore");
		// Without a keyStore setting sslContext stays null, so offersTls is false and startTls
		// must not be called.
		if (!ConfigUtils.isEmpty(keyStore)) {
			char[] password = settings.getProperty("keyStorePassword", "").toCharArray();
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(keyStore), password), password);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keys.getKeyManagers(), null, null);
		}
	}

	public void start(String host, int port) throws IOException {
		// Binds to the given host address with a backlog of 50 pending connections.
		listener = new ServerSocket(port, 50, InetAddress.getByName(host));
		Thread thread = new Thread(this::accept, "ConnectionServer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	/**
	 * Closing the listener makes accept throw and its loop end; the closed check keeps that
	 * exception out of the log.
	 */
	public void stop() throws IOException {
		listener.close();
		for (Client client : clients.values())
			client.close();
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				Thread thread = new Thread(() -> serve(socket), "ConnectionServer client");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!listener.isClosed())
					logger.log(0, null, ConfigUtils.getMessage(e));
			}
		}
	}

	// Reads whole packets and hands each to the client's protocol handler.
	private void serve(Socket socket) {
		String key;
		synchronized (this) {
			// Keys are counted under a lock, so concurrent clients get distinct keys.
			key = String.valueOf(++lastKey);
		}
		Client client = new Client(socket);
		// The client is registered before its handler is opened, so send and flush can reach it
		// from then on.
		clients.put(key, client);
		try {
			ProtocolHandler session = handler.open(this, key, logger);
			session.sendHandshake();
			client.out.flush();
			byte[] header = new byte[4];
			while (client.read(header, 0, 4)) {
				// The first three header bytes give the payload length, least significant first,
				// and the fourth byte is copied as is; header 05 00 00 00 gives a 9-byte packet.
				byte[] packet = new byte[4 + ((header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16)];
				System.arraycopy(header, 0, packet, 0, 4);
				// Client.read takes an end index, not a count, so this fills bytes 4 up to the end
				// of the packet.
				if (!client.read(packet, 4, packet.length))
					break;
				session.receiveData(packet, 0, packet.length);
				client.out.flush();
			}
		} catch (Exception e) {
			// Errors from a socket already closed by stop or close are not logged.
			if (!client.socket.isClosed())
				logger.log(0, key, ConfigUtils.getMessage(e));
		} finally {
			clients.remove(key);
			client.close();
		}
	}

	/**
	 * A key with no client is ignored, and a write failure is rethrown unchecked.
	 */
	public void send(String clientKey, byte[] data, int offset, int length) {
		Client client = clients.get(clientKey);
		try {
			if (client != null)
				client.out.write(data, offset, length);
		} catch (IOException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public void recordReceived(String clientKey, byte[] data, int offset, int length) {
		logger.log(3, clientKey, "Received a packet of " + length + " bytes.");
	}

	// The session variables the settings give every client (variable.NAME=value).
	public Hashtable<String, String> getClientSettings(Object clientKey) {
		Hashtable<String, String> variables = new Hashtable<String, String>();
		// The setting variable.SQL_MODE=x gives the variable sql_mode with value x; the prefix
		// "variable." is 9 characters long.
		for (String name : settings.stringPropertyNames())
			if (name.startsWith("variable."))
				variables.put(name.substring(9).toLowerCase(), settings.getProperty(name));
		return variables;
	}

	// Registers the logged-in session of a client.
	public void registerSession(String clientKey, SessionStatus status) {
		Client client = clients.get(clientKey);
		if (client != null)
			client.status = status;
	}

	// Whether the client's connection runs over TLS.
	public boolean usesTls(String clientKey) {
		Client client = clients.get(clientKey);
		return client != null && client.socket instanceof SSLSocket;
	}

	// Sends what is written to the client so far.
	public void flush(String clientKey) {
		Client client = clients.get(clientKey);
		try {
			if (client != null)
				client.out.flush();
		} catch (IOException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	boolean offersTls() {
		return sslContext != null;
	}

	// Turns the client's connection into a TLS server connection, after its SSLRequest.
	void startTls(String clientKey) throws IOException {
		Client client = clients.get(clientKey);
		// Pending plain output goes out before the TLS handshake starts.
		client.out.flush();
		Socket plain = client.socket;
		// The TLS socket wraps the existing connection and closes it when it is closed; server
		// mode is set and the handshake finishes before the streams are swapped.
		SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
		socket.setUseClientMode(false);
		socket.startHandshake();
		// From here on, all reads and writes for this client go through the TLS socket's streams.
		client.socket = socket;
		client.in = socket.getInputStream();
		client.out = new BufferedOutputStream(socket.getOutputStream());
	}

	// Ends the client's connection (COM_QUIT).
	void close(String clientKey) {
		Client client = clients.get(clientKey);
		if (client != null)
			client.close();
	}

	@Override
	public ServerCatalog getBackend() {
		return catalog;
	}

	@Override
	public Properties getAuthOptions() {
		return settings;
	}

	private static final class Client {
		Socket socket;
		InputStream in;
		OutputStream out;
		SessionStatus status;

		Client(Socket socket) {
			this.socket = socket;
			try {
				in = socket.getInputStream();
				out = new BufferedOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				throw new RuntimeWrappedException(e);
			}
		}

		/**
		 * Reads until data is filled up to the index length, and returns false if the stream ends
		 * first.
		 */
		boolean read(byte[] data, int at, int length) throws IOException {
			while (at < length) {
				int count = in.read(data, at, length - at);
				if (count < 0)
					return false;
				at += count;
			}
			return true;
		}

		/**
		 * Close failures are ignored.
		 */
		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
