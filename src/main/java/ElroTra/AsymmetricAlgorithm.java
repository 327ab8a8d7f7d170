package ElroTra;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/** An asymmetric algorithm: it names its JCA algorithm, whose key pairs come from the JDK, else from BouncyCastle. */
abstract class AsymmetricAlgorithm {
	protected String algorithm;
	protected KeySizeRange[] legalKeySizes;
	protected int keySize;

	public KeyPair generateKeyPair() throws CipherException {
		try {
			KeyPairGenerator generator;
			try {
				generator = KeyPairGenerator.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				generator = KeyPairGenerator.getInstance(algorithm, CryptoProvider.BOUNCY_CASTLE);
			}
			if (keySize > 0)
				generator.initialize(keySize);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new CipherException("Could not generate a " + algorithm + " key pair: " + e.getMessage());
		}
	}
}
