package ElroTra;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

/**
 * The engine behind SshSessionWrapper: an SSH client on JSch. execute takes
 * ssh://user[:password]@host[:port]/command, connects (the host key goes to onKeyData,
 * whose accept flag starts as "known, or not checked"), runs the command in the remote
 * directory and returns what it wrote; its error output and exit code go to onError.
 */
class SshConnection implements SshConfig {
	private SshEventListener events;
	private Object owner;
	public boolean initializing;

	private boolean checkHostKeys;
	private String filePermissions;
	private String remoteDirectory = "";
	private int retryCount;
	private boolean verbose;
	private String passphrase = "";
	private String privateKey = "";
	private int logLevel;
	private String knownHostsFile = "";
	private int port = 22;
	private String proxy = "";
	private int timeout = 60;
	private String compressionAlgorithms = "";
	private String cipherAlgorithms = "";
	private String hostKeyAlgorithms = "";

	public SshConnection(SshEventListener events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setCheckHostKeys(boolean checkHostKeys) { this.checkHostKeys = checkHostKeys; }
	public void setFilePermissions(String filePermissions) { this.filePermissions = filePermissions; }
	public void setRemoteDirectory(String remoteDirectory) { this.remoteDirectory = remoteDirectory; }
	public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
	public void setVerbose(boolean verbose) { this.verbose = verbose; }
	public void setPassphrase(String passphrase) { this.passphrase = passphrase; }
	public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }
	public void setLogLevel(int logLevel) { this.logLevel = logLevel; }
	public void setKnownHostsFile(String knownHostsFile) { this.knownHostsFile = knownHostsFile; }
	public void setPort(int port) { this.port = port; }
	public void setProxy(String proxy) { this.proxy = proxy; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public void setCompressionAlgorithms(String algorithms) { this.compressionAlgorithms = algorithms; }
	public void setCipherAlgorithms(String algorithms) { this.cipherAlgorithms = algorithms; }
	public void setHostKeyAlgorithms(String algorithms) { this.hostKeyAlgorithms = algorithms; }

	public String execute(String uri) {
		String rest = uri.startsWith("ssh://") ? uri.substring(6) : uri;
		int slash = rest.indexOf('/');
		if (slash < 0)
			throw new ParseException(201, "No command in " + uri);
		String authority = rest.substring(0, slash), command = rest.substring(slash + 1);
		int at = authority.lastIndexOf('@');
		String user = at < 0 ? System.getProperty("user.name") : authority.substring(0, at);
		String password = null;
		int colon = user.indexOf(':');
		if (colon >= 0) {
			password = user.substring(colon + 1);
			user = user.substring(0, colon);
		}
		String host = authority.substring(at + 1);
		int hostPort = port;
		colon = host.lastIndexOf(':');
		if (colon >= 0) {
			hostPort = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		if (remoteDirectory.length() > 0)
			command = "cd '" + remoteDirectory + "' && " + command;

		Session session = null;
		for (int attempt = 0; session == null; attempt++) {
			try {
				session = connect(user, password, host, hostPort);
			} catch (Exception e) {
				if (attempt >= retryCount)
					throw new ParseException(e, 202, "Could not connect to " + host + ":" + hostPort + ": " + e.getMessage());
			}
		}
		try {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			channel.setErrStream(err);
			InputStream in = channel.getInputStream();
			channel.connect(timeout * 1000);
			byte[] output = in.readAllBytes();
			while (!channel.isClosed())
				Thread.sleep(10);
			int status = channel.getExitStatus();
			channel.disconnect();
			if (err.size() > 0 || status != 0)
				events.onError(command, status, err.toString(StandardCharsets.UTF_8));
			return new String(output, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new ParseException(e, 203, "Could not run " + command + ": " + e.getMessage());
		} finally {
			session.disconnect();
		}
	}

	private Session connect(String user, String password, String host, int hostPort) throws Exception {
		JSch jsch = new JSch();
		if (knownHostsFile.length() > 0)
			jsch.setKnownHosts(knownHostsFile);
		if (privateKey.startsWith("-----BEGIN"))
			jsch.addIdentity("key", privateKey.getBytes(StandardCharsets.UTF_8), null, passphrase.getBytes(StandardCharsets.UTF_8));
		else if (privateKey.length() > 0)
			jsch.addIdentity(privateKey, passphrase);
		HostKeyRepository known = jsch.getHostKeyRepository();
		jsch.setHostKeyRepository(new HostKeyRepository() {
			public int check(String name, byte[] key) {
				String type = "", fingerprint = "";
				try {
					HostKey hostKey = new HostKey(name, key);
					type = hostKey.getType();
					fingerprint = hostKey.getFingerPrint(jsch);
				} catch (Exception e) {
				}
				int state = known.check(name, key);
				boolean[] accept = { !checkHostKeys || state == OK };
				events.onKeyData(key, name, type, fingerprint, knownHostsFile, state == OK ? "known" : state == CHANGED ? "changed" : "unknown", accept);
				return accept[0] ? OK : NOT_INCLUDED;
			}
			public void add(HostKey hostkey, UserInfo ui) { known.add(hostkey, ui); }
			public void remove(String name, String type) { known.remove(name, type); }
			public void remove(String name, String type, byte[] key) { known.remove(name, type, key); }
			public String getKnownHostsRepositoryID() { return known.getKnownHostsRepositoryID(); }
			public HostKey[] getHostKey() { return known.getHostKey(); }
			public HostKey[] getHostKey(String name, String type) { return known.getHostKey(name, type); }
		});
		Session session = jsch.getSession(user, host, hostPort);
		if (password != null)
			session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "yes");
		if (cipherAlgorithms.length() > 0) {
			session.setConfig("cipher.s2c", cipherAlgorithms);
			session.setConfig("cipher.c2s", cipherAlgorithms);
		}
		if (compressionAlgorithms.length() > 0) {
			session.setConfig("compression.s2c", compressionAlgorithms);
			session.setConfig("compression.c2s", compressionAlgorithms);
		}
		if (hostKeyAlgorithms.length() > 0)
			session.setConfig("server_host_key", hostKeyAlgorithms);
		int proxyColon = proxy.lastIndexOf(':');
		if (proxyColon > 0)
			session.setProxy(new ProxyHTTP(proxy.substring(0, proxyColon), Integer.parseInt(proxy.substring(proxyColon + 1))));
		session.setLogger(new Logger() {
			public boolean isEnabled(int level) {
				return verbose || level >= Logger.FATAL - logLevel;
			}
			public void log(int level, String message) {
				events.onDebug(message);
			}
		});
		session.connect(timeout * 1000);
		events.onStatus(0, "Connected to " + host + ":" + hostPort + " as " + user);
		return session;
	}
}
