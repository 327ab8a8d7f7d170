/*
 * Base for a server program: subclasses supply the service name, description, start logic and
 * RequestHandler. loadSettings reads a properties file into settings, which serve then hands to a
 * ConnectionServer bound to the host and port found there.
 */
package ElroTra;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public abstract class RemotingDaemonBase {
	protected String productId = "ADDB";
	protected String productName = "Examplesoft Amazon DynamoDB";
	protected boolean licensed;
	protected Properties settings = new Properties();

	public abstract void start() throws Exception;

	protected abstract String getServiceName();

	public abstract String getDescription();

	protected abstract RequestHandler createHandler();

	public void loadSettings(String file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		}
		// The key comes from the RTK property and is null when that property is absent.
		LicenseChecker.licenseKey = settings.getProperty("RTK");
	}

	protected void logLicense(String key, String product) {
		System.err.println("The license key " + key + " is not valid for " + product + ".");
	}

	// Serves clients until stopped; without a licence it serves nothing and returns 1.
	public int serve() throws Exception {
		if (!licensed) {
			System.err.println(getServiceName() + ": no valid license was found. Nothing is served.");
			return 1;
		}
		ConnectionServer server = new ConnectionServer(createHandler(), settings);
		server.start(settings.getProperty("host", "0.0.0.0"), Integer.parseInt(settings.getProperty("port", "3306")));
		System.err.println(getServiceName() + ": serving MySQL clients on port " + server.getPort() + ".");
		// Joining its own thread blocks it for good; an interrupt ends the wait with
		// InterruptedException.
		Thread.currentThread().join();
		return 0;
	}
}
