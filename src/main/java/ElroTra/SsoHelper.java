package ElroTra;

public class SsoHelper {
	/**
	 * Parse the AuthProvider value to an AuthProvider.
	 *
	 * @param connection the connection properties holding the AuthProvider value
	 * @return the corresponding AuthProvider enum value
	 * @throws DriverException if validation fails
	 */
	public static AuthProvider parseAuthProvider(SessionContext connection) throws DriverException {
		String value = new SsoConfig(connection).getAuthProvider();
		AuthProvider authProvider;

		// Empty and unrecognised values both give NONE, so a misspelled provider raises no error.
		if (ConfigUtils.isEmpty(value)) {
			authProvider = AuthProvider.NONE;
		} else if (ConfigUtils.equalsIgnoreCase(value, "OKTA")) {
			authProvider = AuthProvider.OKTA;
		} else if (ConfigUtils.equalsIgnoreCase(value, "ADFS")) {
			authProvider = AuthProvider.ADFS;
		} else if (ConfigUtils.contains(new String[] { "AzureAD", "EntraSSO", "EntraSSOPassword" }, value, true)) {
			authProvider = AuthProvider.AZURE_AD;
		} else if (ConfigUtils.equalsIgnoreCase(value, "OneLogin")) {
			authProvider = AuthProvider.ONE_LOGIN;
		} else if (ConfigUtils.equalsIgnoreCase(value, "PingFederate")) {
			authProvider = AuthProvider.PING_FEDERATE;
		} else if (ConfigUtils.equalsIgnoreCase(value, "CyberArk")) {
			authProvider = AuthProvider.CYBER_ARK;
		} else if (ConfigUtils.equalsIgnoreCase(value, "Keycloak")) {
			authProvider = AuthProvider.KEYCLOAK;
		} else if (ConfigUtils.equalsIgnoreCase(value, "PingOne")) {
			authProvider = AuthProvider.PING_ONE;
		} else if (ConfigUtils.contains(new String[] { "SAPIAS", "SAPIASPassword", "SAPIASClient", "SAPIASOIDCClient" }, value, true)) {
			authProvider = AuthProvider.SAP_IAS;
		} else {
			authProvider = AuthProvider.NONE;
		}

		return authProvider;
	}

	/**
	 * Get the provider name string.
	 *
	 * @param authProvider the authentication provider
	 * @return the provider name, or the empty string if there is none
	 */
	public static String toProviderName(AuthProvider authProvider) {
		// Only one canonical name per provider is returned, so "EntraSSO" parses to AZURE_AD and
		// maps back to "AzureAD". NONE yields the empty string.
		String name = "";

		if (authProvider == AuthProvider.OKTA) {
			name = "OKTA";
		} else if (authProvider == AuthProvider.ADFS) {
			name = "ADFS";
		} else if (authProvider == AuthProvider.AZURE_AD) {
			name = "AzureAD";
		} else if (authProvider == AuthProvider.ONE_LOGIN) {
			name = "OneLogin";
		} else if (authProvider == AuthProvider.PING_FEDERATE) {
			name = "PingFederate";
		} else if (authProvider == AuthProvider.CYBER_ARK) {
			name = "CyberArk";
		} else if (authProvider == AuthProvider.KEYCLOAK) {
			name = "Keycloak";
		} else if (authProvider == AuthProvider.PING_ONE) {
			name = "PingOne";
		} else if (authProvider == AuthProvider.SAP_IAS) {
			name = "SAPIAS";
		}

		return name;
	}

	/**
	 * Parse the SSOProperties value into key-value pairs and apply them to the consumer.
	 *
	 * @param connection the connection properties containing SSOProperties
	 * @param consumer the consumer to receive parsed key-value pairs
	 * @throws DriverException if parsing fails
	 */
	public static void applySsoProperties(SessionContext connection, PropertySink consumer) throws DriverException {
		String ssoProperties = connection.getProperty("SSOProperties");

		// A missing or empty SSOProperties leaves the consumer untouched. Any parse or consumer
		// error is wrapped in DriverException.
		if (!ConfigUtils.isEmpty(ssoProperties)) {
			try {
				PropertyListParser reader = new PropertyListParser(ssoProperties);
				KeyValuePair kvp;

				// Pairs are passed on in the order the parser returns them, so a repeated key
				// reaches the consumer more than once.
				while ((kvp = reader.next()) != null) {
					consumer.put(kvp.key, kvp.value);
				}
			} catch (Exception e) {
				throw DriverExceptions.wrap(e);
			}
		}
	}

	/**
	 * Extract the SAMLResponse value from an HTML response body.
	 *
	 * @param html the HTML body from the identity provider
	 * @return the extracted SAML response value
	 * @throws DriverException if the SAML response cannot be found
	 */
	public static String extractSamlResponse(String html) throws DriverException {
		// Two patterns are needed because the name and value attributes may appear in either order
		// inside the tag. The first pattern that matches wins.
		String[] patterns = new String[] {
			"<[^>]*name[^=]*=[^\"]*\"SAMLResponse\"[^>]*value[^=]*=[^\"]*\"(?<SAMLResponse>[^\"]+)\"[^>]*>",
			"<[^>]*value[^=]*=[^\"]*\"(?<SAMLResponse>[^\"]+)\"[^>]*name[^=]*=[^\"]*\"SAMLResponse\"[^>]*>"
		};

		for (String pattern : patterns) {
			RegexPattern regex = new RegexPattern(pattern, 4);
			RegexMatch matcher = regex.matcher(html);

			if (matcher.find()) {
				return matcher.group("SAMLResponse");
			}
		}

		throw ErrorFactory.newException(327685, "No SAML found in the HTML server response!", new Object[0]);
	}
}
