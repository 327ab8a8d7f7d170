package ElroTra;

/**
 * Fills a credential set from the session's properties. The scheme served
 * is AwsRootKeys: the access key, secret key and session token given as
 * AWSAccessKey, AWSSecretKey and AWSSessionToken (or AccessKey, SecretKey),
 * in the region AWSRegion (or Region).
 */
public class CredentialSupport {
	public static void applyCredentials(Credentials credentials, SessionContext context) {
		put(credentials, "AccessKey", context, "AWSAccessKey", "AccessKey");
		put(credentials, "SecretKey", context, "AWSSecretKey", "SecretKey");
		put(credentials, "SecurityToken", context, "AWSSessionToken", "AWSSessionToken");
		put(credentials, "Region", context, "AWSRegion", "Region");
	}

	private static void put(Credentials credentials, String key, SessionContext context, String property, String otherProperty) {
		String value = context.getString(property);
		if (ConfigUtils.isEmpty(value))
			value = context.getString(otherProperty);
		if (!ConfigUtils.isEmpty(value))
			credentials.put(key, value);
	}
}
