package ElroTra;

/** Triple DES (from the JDK). */
class TripleDesCipher extends SymmetricAlgorithm {
	public TripleDesCipher() {
		super("DESede", 192, 64, 64);
	}
}
