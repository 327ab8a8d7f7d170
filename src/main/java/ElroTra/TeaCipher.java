package ElroTra;

/** TEA (from BouncyCastle). */
class TeaCipher extends SymmetricAlgorithm {
	public TeaCipher() {
		super("TEA", 128, 64, 64);
	}
}
