package ElroTra;

/** RC4, a stream cipher (from the JDK). */
class Rc4Cipher extends SymmetricAlgorithm {
	public Rc4Cipher() {
		super("ARCFOUR", 128, 0, 0);
	}
}
