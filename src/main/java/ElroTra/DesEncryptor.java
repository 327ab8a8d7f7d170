package ElroTra;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/** The DES encryptor: the JDK's "DES" cipher in the given mode and padding. */
class DesEncryptor extends CipherEngine {
	DesEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockSize) throws CipherException {
		super(SymmetricAlgorithm.open(SymmetricAlgorithm.transformation("DES", mode, padding), "DES", Cipher.ENCRYPT_MODE, key,
			mode == 2 ? null : new IvParameterSpec(iv)));
	}
}
