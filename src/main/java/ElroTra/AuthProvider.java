package ElroTra;

/**
 * The single sign-on identity providers named by the AuthScheme property.
 */
public enum AuthProvider {
	NONE, OKTA, ADFS, AZURE_AD, ONE_LOGIN, PING_FEDERATE, CYBER_ARK, KEYCLOAK, PING_ONE, SAP_IAS
}
