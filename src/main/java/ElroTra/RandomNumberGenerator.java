package ElroTra;

import java.security.SecureRandom;

/** A random number generator over a JCA SecureRandom. */
abstract class RandomNumberGenerator {
	protected SecureRandom random;

	public void getBytes(byte[] data) {
		random.nextBytes(data);
	}
}
