package ElroTra;

import java.util.Properties;

// What one connection's session is set up with: the catalog, its capability negotiator and the settings.
class ServerConfig {
	public CapabilityNegotiator negotiator;
	public final ServerCatalog catalog;
	public AuthValidator authValidator;
	public final Properties capabilityOptions;
	public final Properties handshakeOptions;

	ServerConfig(ServerCatalog catalog, Properties settings) {
		this.catalog = catalog;
		this.capabilityOptions = settings;
		this.handshakeOptions = settings;
	}
}
