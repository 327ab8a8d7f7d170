package ElroTra;

import java.security.NoSuchAlgorithmException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A keyed hash (MAC): it names its JCA MAC, which comes from the JDK, else from BouncyCastle. */
abstract class KeyedHashAlgorithm {
	private final String algorithm;
	protected byte[] key;

	protected KeyedHashAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public byte[] computeHash(byte[] data) throws CipherException {
		try {
			Mac mac;
			try {
				mac = Mac.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				mac = Mac.getInstance(algorithm, CryptoProvider.BOUNCY_CASTLE);
			}
			mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new CipherException("Could not compute " + algorithm + ": " + e.getMessage());
		}
	}
}
