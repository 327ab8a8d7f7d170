/*
 * A subclass fills in the algorithm name, sizes and, optionally, keyAlgorithm. A caller sets or
 * generates the key and IV, picks a mode and padding, then asks for an encryptor or decryptor.
 * Each create call builds a JCA transformation string, opens and initialises a Cipher through
 * open(), and wraps it in a CipherEngine. The no-argument create methods use the stored key and
 * iv, so those must be set first; the key is always required, and the IV is required for every
 * mode except ECB and the bare stream mode.
 */
package ElroTra;

import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A symmetric algorithm: it names its JCA cipher, which comes from the JDK, else from BouncyCastle.
 * Sizes are in bits. Modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS, 6 CTR, 7 GCM, 8 OCB (0: the algorithm
 * alone, for stream ciphers); paddings: 1 none, 2 PKCS#7, 3 zeros, 4 ANSI X9.23, 5 ISO 10126.
 */
abstract class SymmetricAlgorithm {
	/**
	 * Indexed by mode number; slot 0 is null because mode 0 uses the algorithm name alone.
	 */
	private static final String[] MODES = { null, "CBC", "ECB", "OFB", "CFB", "CTS", "CTR", "GCM", "OCB" };
	/**
	 * Indexed by padding number; it is read only when the mode is not 0.
	 */
	private static final String[] PADDINGS = { null, "NoPadding", "PKCS5Padding", "ZeroBytePadding", "X923Padding", "ISO10126Padding" };

	protected String algorithm;
	protected String keyAlgorithm;
	protected KeySizeRange[] keySizes;
	protected KeySizeRange[] ivSizes;
	protected int ivLength;
	protected int blockSize;
	protected int keyLength;
	/**
	 * The defaults are CBC with padding 2, unless the constructor finds a stream cipher.
	 */
	protected int mode = 1;
	protected int padding = 2;
	protected byte[] key;
	protected byte[] iv;

	protected SymmetricAlgorithm() {
	}

	protected SymmetricAlgorithm(String algorithm, int keyLength, int blockSize, int ivLength) {
		this.algorithm = algorithm;
		this.keyLength = keyLength;
		this.blockSize = blockSize;
		this.ivLength = ivLength;
		// A block size of 0 marks a stream cipher, so the transformation is the bare algorithm
		// name.
		if (blockSize == 0)
			mode = 0;
	}

	public void applyKey(byte[] key) throws CipherException {
		this.key = key;
		// The key length follows the key given: a 16-byte key sets keyLength to 128.
		this.keyLength = key.length * 8;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void generateEncryptionKey() throws CipherException {
		// keyLength is in bits, so 256 gives 32 random bytes.
		applyKey(RandomBytes.generate(keyLength / 8));
	}

	public void generateIvBytes() throws CipherException {
		// ivLength is in bits, so 128 gives a 16-byte IV.
		setIv(RandomBytes.generate(ivLength / 8));
	}

	public CipherEngine createEncryptor() throws CipherException {
		return createEncryptor(key, iv);
	}

	public CipherEngine createDecryptor() throws CipherException {
		return createDecryptor(key, iv);
	}

	public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CipherException {
		// keyAlgorithm, when set, names the key for SecretKeySpec in place of the cipher name.
		return new CipherEngine(open(transformation(algorithm, mode, padding), keyAlgorithm != null ? keyAlgorithm : algorithm,
			Cipher.ENCRYPT_MODE, key, getParameters(iv)));
	}

	public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CipherException {
		return new CipherEngine(open(transformation(algorithm, mode, padding), keyAlgorithm != null ? keyAlgorithm : algorithm,
			Cipher.DECRYPT_MODE, key, getParameters(iv)));
	}

	/** The JCA parameters for the IV; ciphers that take other parameters override this. */
	protected AlgorithmParameterSpec getParameters(byte[] iv) {
		// ECB, and a null or empty IV, give no parameters, so the cipher is initialised without an
		// IV.
		return iv == null || iv.length == 0 || mode == 2 ? null : new IvParameterSpec(iv);
	}

	static String transformation(String algorithm, int mode, int padding) {
		// Example: "AES" with mode 1 and padding 2 gives "AES/CBC/PKCS5Padding".
		return mode == 0 ? algorithm : algorithm + "/" + MODES[mode] + "/" + PADDINGS[padding];
	}

	static Cipher open(String transformation, String keyAlgorithm, int opmode, byte[] key, AlgorithmParameterSpec params)
		throws CipherException {
		try {
			Cipher cipher;
			try {
				// The default providers are tried first; only an unknown algorithm or padding
				// falls back to the BouncyCastle provider.
				cipher = Cipher.getInstance(transformation);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				cipher = Cipher.getInstance(transformation, CryptoProvider.BOUNCY_CASTLE);
			}
			cipher.init(opmode, new SecretKeySpec(key, keyAlgorithm), params);
			return cipher;
		} catch (Exception e) {
			// Any failure in lookup or initialisation, such as a bad key length or IV, becomes a
			// CipherException that names the transformation.
			throw new CipherException("Could not set up " + transformation + ": " + e.getMessage());
		}
	}
}
