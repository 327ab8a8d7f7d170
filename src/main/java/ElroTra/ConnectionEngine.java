/*
 * Runs FTP or FTPS work through a commons-net client that open creates when needed. While
 * keepAlive holds, the client is reused for later requests to the same user, host, port and TLS
 * mode. A request either sends command text on the open session, lists a remote directory, or
 * streams a file up or down in 8192-byte blocks, reporting each entry, block and finished transfer
 * to the callback. A command listener stores server replies in the values table that getValue
 * reads, and each failure goes to onError before a ParseException is thrown.
 */
package ElroTra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * The engine behind ConnectionListenerAdapter: an FTP client (FTPS when secure or the URL is
 * ftps://) on commons-net. submit with (type, local, remote, auth) lists (0) the remote
 * directory, sends (1) the local file or fetches (2) the remote file; remote is
 * ftp[s]://host[:port]/path or a path on the set host, auth is user:password. submit with
 * one string sends it as a command on the session kept alive. Replies go to onStatus,
 * listed and moved files to onTransfer, each block to onData (whose flag cancels).
 */
class ConnectionEngine {
	public static final int LIST = 0, PUT = 1, GET = 2;

	private ConnectionCallback events;
	private Object owner;
	public boolean configuring;

	private boolean verbose;
	private String logFile = "";
	private String user = "";
	private boolean secure;
	private boolean keepAlive = true;
	private String host = "";
	private String password = "";
	private String directory = "";
	private int port;
	private int retries;
	private int timeout = 60;
	private String options = "";

	private FTPClient ftp;
	private int sessions;
	/**
	 * The last command sent, so each reply passed to onStatus is paired with the command it
	 * answers.
	 */
	private String lastCommand = "";
	/**
	 * Identity of the open session as user@host:port plus "/tls"; open compares it to decide
	 * whether to reuse the connection.
	 */
	private String connectedTo = "";
	private Hashtable<String, String> values = new Hashtable<String, String>();

	public ConnectionEngine(ConnectionCallback events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setVerbose(boolean verbose) { this.verbose = verbose; }
	public void setLogFile(String logFile) { this.logFile = logFile; }
	public void setUser(String user) { this.user = user; }
	public void setSecure(boolean secure) { this.secure = secure; }
	public void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }
	public void setHost(String host) { this.host = host; }
	public void setPassword(String password) { this.password = password; }
	public void setDirectory(String directory) { this.directory = directory; }
	public void setPort(int port) { this.port = port; }
	public void setRetries(int retries) { this.retries = retries; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public void setOptions(String options) { this.options = options; }

	/** The last reply ("ReplyCode", "ReplyString"), the "Directory" listed or moved in, or "Connected". */
	public String getValue(String key) {
		// Connected is worked out from the live client on each call; other keys give an empty
		// string until a reply or transfer sets them.
		if (key.equalsIgnoreCase("Connected"))
			return String.valueOf(ftp != null && ftp.isConnected());
		String value = values.get(key);
		return value == null ? "" : value;
	}

	public void submit(EngineRequest request) {
		try {
			if (request.text != null) {
				if (ftp == null || !ftp.isConnected())
					throw new ParseException(101, "Not connected: a command needs an open session.");
				ftp.sendCommand(request.text);
				return;
			}
			String path = open(request.second, request.third);
			if (request.type == LIST) {
				FTPFile[] files = ftp.listFiles(path);
				for (FTPFile file : files)
					events.onTransfer(file.getName(), file.isDirectory() ? "directory" : "file", false, file.getSize(), path);
				values.put("Directory", path);
			} else if (request.type == PUT || request.type == GET) {
				boolean write = request.type == PUT;
				// For a put the local file is read and the server stream written; for a get the
				// reverse, and the local file is created before the server is asked for the data.
				OutputStream out = write ? null : new FileOutputStream(request.first);
				InputStream in = write ? new FileInputStream(request.first) : ftp.retrieveFileStream(path);
				out = write ? ftp.storeFileStream(path) : out;
				// The server refused the data stream: the side that did open is closed, the local
				// file made for a get is deleted, and the server's reply becomes the error.
				if (in == null || out == null) {
					(write ? in : out).close();
					if (!write)
						new File(request.first).delete();
					throw new ParseException(102, ftp.getReplyString().trim());
				}
				long size = 0;
				boolean[] cancel = { false };
				byte[] buffer = new byte[8192];
				try {
					for (int n; !cancel[0] && (n = in.read(buffer)) > 0; size += n) {
						out.write(buffer, 0, n);
						events.onData(Arrays.copyOf(buffer, n), path, request.first, write ? "put" : "get", cancel);
					}
				} finally {
					in.close();
					out.close();
				}
				// completePendingCommand reads the server's closing reply for the transfer; a
				// cancelled transfer reports code 104 instead of the server's failure.
				if (!ftp.completePendingCommand() && !cancel[0])
					throw new ParseException(103, ftp.getReplyString().trim());
				if (cancel[0])
					throw new ParseException(104, "Transfer of " + path + " cancelled.");
				events.onTransfer(path, "file", write, size, "binary");
				// The directory keeps its trailing slash: "/pub/a.txt" gives "/pub/", and a path
				// with no slash gives an empty string.
				values.put("Directory", path.substring(0, path.lastIndexOf('/') + 1));
			} else {
				throw new ParseException(105, "Unknown transfer type " + request.type);
			}
		} catch (ParseException e) {
			events.onError(e.getCode(), e.getMessage());
			// Errors go to the callback and are still thrown, so the caller sees them too.
			throw e;
		} catch (Exception e) {
			events.onError(100, e.getMessage());
			throw new ParseException(e, 100, e.getMessage());
		} finally {
			// Without keepAlive the session ends after each listing or transfer, but command text
			// leaves it open because it needs one.
			if (!keepAlive && request.text == null)
				close();
		}
	}

	/** Connects and logs in unless the session is open; returns the remote path. */
	private String open(String remote, String auth) throws Exception {
		boolean tls = secure;
		String address = host, path = remote;
		int remotePort = port;
		if (remote.startsWith("ftp://") || remote.startsWith("ftps://")) {
			tls = tls || remote.startsWith("ftps://");
			String rest = remote.substring(remote.indexOf("://") + 3);
			int slash = rest.indexOf('/');
			address = slash < 0 ? rest : rest.substring(0, slash);
			path = slash < 0 ? "/" : rest.substring(slash);
			int colon = address.lastIndexOf(':');
			if (colon >= 0) {
				remotePort = Integer.parseInt(address.substring(colon + 1));
				address = address.substring(0, colon);
			}
		}
		if (directory.length() > 0 && !path.startsWith("/"))
			path = directory + "/" + path;
		String name = user, secret = password;
		// auth splits at its first colon into user and password; with no colon the whole string is
		// the user and the password is empty.
		if (auth != null && auth.length() > 0) {
			int colon = auth.indexOf(':');
			name = colon < 0 ? auth : auth.substring(0, colon);
			secret = colon < 0 ? "" : auth.substring(colon + 1);
		}
		String target = name + "@" + address + ":" + remotePort + (tls ? "/tls" : "");
		if (ftp != null && ftp.isConnected() && target.equals(connectedTo))
			return path;
		close();
		connectedTo = target;
		// The false argument makes FTPSClient use explicit TLS, negotiated after the plain
		// connection is made.
		ftp = tls ? new FTPSClient(false) : new FTPClient();
		ftp.setConnectTimeout(timeout * 1000);
		ftp.setDefaultTimeout(timeout * 1000);
		ftp.addProtocolCommandListener(new ProtocolCommandListener() {
			public void protocolCommandSent(ProtocolCommandEvent event) {
				lastCommand = event.getCommand();
				if (verbose)
					events.onText(event.getMessage().trim());
			}
			public void protocolReplyReceived(ProtocolCommandEvent event) {
				values.put("ReplyCode", String.valueOf(event.getReplyCode()));
				values.put("ReplyString", event.getMessage().trim());
				events.onStatus(lastCommand, event.getReplyCode(), event.getMessage().trim());
			}
		});
		if (logFile.length() > 0)
			ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(new FileWriter(logFile, true), true), true));
		// Connecting is tried retries + 1 times in all, and the last failure is thrown; a port of
		// 0 means the protocol's default port.
		for (int attempt = 0;; attempt++) {
			try {
				ftp.connect(address, remotePort > 0 ? remotePort : ftp.getDefaultPort());
				break;
			} catch (Exception e) {
				if (attempt >= retries)
					throw e;
			}
		}
		// Both the greeting and the login must succeed; otherwise the reply text is kept for the
		// error and the session is closed.
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(name, secret)) {
			String reply = ftp.getReplyString().trim();
			close();
			throw new ParseException(106, "Could not log in to " + address + ": " + reply);
		}
		// PBSZ 0 and PROT P make FTPS protect the data connections as well as the control
		// connection.
		if (tls) {
			((FTPSClient) ftp).execPBSZ(0);
			((FTPSClient) ftp).execPROT("P");
		}
		// Binary type keeps file bytes unchanged, and passive mode has the client open the data
		// connections.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
		events.onSession(++sessions);
		return path;
	}

	private void close() {
		try {
			if (ftp != null && ftp.isConnected()) {
				ftp.logout();
				ftp.disconnect();
			}
		} catch (Exception e) {
			// A failure while logging out is reported but not thrown, so close can run inside
			// finally blocks.
			events.onError(107, e.getMessage());
		}
	}
}
