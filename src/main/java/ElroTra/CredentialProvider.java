package ElroTra;

/**
 * Gives the credential set that a request fills and signs with.
 */
public class CredentialProvider {
	public static Credentials getCredentials() {
		return new Credentials();
	}
}
