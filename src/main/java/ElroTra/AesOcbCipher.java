package ElroTra;

/** AES-OCB with a 128-bit tag after the cipher text (from BouncyCastle). */
class AesOcbCipher extends SymmetricAlgorithm {
	public AesOcbCipher() {
		super("AES", 256, 128, 96);
		mode = 8;
		padding = 1;
	}
}
