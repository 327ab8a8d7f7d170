package ElroTra;

/** CAST-128 (from BouncyCastle). */
class Cast5Cipher extends SymmetricAlgorithm {
	public Cast5Cipher() {
		super("CAST5", 128, 64, 64);
	}
}
