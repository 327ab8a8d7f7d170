package ElroTra;

import java.security.SecureRandom;

/** The platform's strong random source (the JDK's SecureRandom). */
class DefaultRng extends RandomNumberGenerator {
	public DefaultRng() {
		random = new SecureRandom();
	}
}
