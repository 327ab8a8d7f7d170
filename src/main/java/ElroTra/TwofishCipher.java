/*
 * Passes the algorithm name and three fixed numbers to SymmetricAlgorithm.
 */
package ElroTra;

/** Twofish (from BouncyCastle). */
class TwofishCipher extends SymmetricAlgorithm {
	public TwofishCipher() {
		super("Twofish", 256, 128, 128);
	}
}
