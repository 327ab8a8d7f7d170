package ElroTra;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A hash algorithm: it names its JCA digest, which comes from the JDK, else from BouncyCastle. */
abstract class HashAlgorithm {
	private final String algorithm;

	protected HashAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public byte[] computeHash(byte[] data) throws CipherException {
		return getDigest(algorithm).digest(data);
	}

	static MessageDigest getDigest(String name) throws CipherException {
		try {
			try {
				return MessageDigest.getInstance(name);
			} catch (NoSuchAlgorithmException e) {
				return MessageDigest.getInstance(name, CryptoProvider.BOUNCY_CASTLE);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CipherException("Hash algorithm \"" + name + "\" is not available.");
		}
	}
}
