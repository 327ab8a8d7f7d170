package ElroTra;

/** IDEA (from BouncyCastle). */
class IdeaCipher extends SymmetricAlgorithm {
	public IdeaCipher() {
		super("IDEA", 128, 64, 64);
	}
}
