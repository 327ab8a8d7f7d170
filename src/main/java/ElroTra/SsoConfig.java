package ElroTra;

/**
 * The single sign-on settings of a session.
 */
public class SsoConfig {
	private SessionContext connection;

	public SsoConfig(SessionContext connection) {
		this.connection = connection;
	}

	/**
	 * @return the identity provider named by the AuthScheme property
	 */
	public String getAuthProvider() {
		return connection.getProperty("AuthScheme");
	}
}
