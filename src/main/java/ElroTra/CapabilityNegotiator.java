package ElroTra;

import java.util.Properties;

// The capability flags the server announces: what it supports, less TLS when the settings give no key store.
class CapabilityNegotiator {
	// 4.1 protocol and authentication, TLS, transactions, multi-results, plugin auth, connect attributes, no EOF.
	public static final long SERVER_FLAGS = 0x1 | 0x2 | 0x4 | 0x8 | 0x200 | 0x800 | 0x2000 | 0x8000 | 0x20000 | 0x40000 | 0x80000 | 0x100000 | 0x200000 | 0x1000000;
	static final long CLIENT_CONNECT_WITH_DB = 0x8;
	static final long CLIENT_SSL = 0x800;
	static final long CLIENT_SECURE_CONNECTION = 0x8000;
	static final long CLIENT_PLUGIN_AUTH = 0x80000;
	static final long CLIENT_CONNECT_ATTRS = 0x100000;
	static final long CLIENT_PLUGIN_AUTH_LENENC_CLIENT_DATA = 0x200000;

	private final NoticeListener listener;
	private boolean tls;
	long flags;

	public CapabilityNegotiator(NoticeListener listener) {
		this.listener = listener;
	}

	public void configure(Properties options) {
		tls = !ConfigUtils.isEmpty(options.getProperty("keyStore"));
	}

	public long negotiate(long server, long packets) {
		flags = server & packets & (tls ? -1L : ~CLIENT_SSL);
		listener.onNotice("capabilities", Long.toHexString(flags));
		return flags;
	}
}
