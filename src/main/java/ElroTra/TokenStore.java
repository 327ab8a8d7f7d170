package ElroTra;

/**
 * Keeps the token with which the next page of a statement's result is read.
 */
public class TokenStore {
	private String nextToken;

	public void setNextToken(String nextToken) {
		this.nextToken = nextToken;
	}

	/** The token set since the last call, or null. */
	String takeNextToken() {
		String token = nextToken;
		nextToken = null;
		return token;
	}
}
