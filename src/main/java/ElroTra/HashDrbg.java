package ElroTra;

import java.security.DrbgParameters;
import java.security.SecureRandom;

/** Hash_DRBG of NIST SP 800-90A with SHA-256 (the JDK's "DRBG"). */
class HashDrbg extends RandomNumberGenerator {
	public HashDrbg() throws CipherException {
		try {
			random = SecureRandom.getInstance("DRBG",
				DrbgParameters.instantiation(256, DrbgParameters.Capability.RESEED_ONLY, null));
		} catch (Exception e) {
			throw new CipherException("Hash_DRBG is not available: " + e.getMessage());
		}
	}
}
