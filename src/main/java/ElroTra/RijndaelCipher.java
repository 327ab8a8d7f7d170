package ElroTra;

/** Rijndael with a 128-bit block (from BouncyCastle). */
class RijndaelCipher extends SymmetricAlgorithm {
	public RijndaelCipher() {
		// Rijndael with the 128-bit block that the class note names.
		super("Rijndael", 256, 128, 128);
	}
}
