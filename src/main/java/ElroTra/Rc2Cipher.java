package ElroTra;

/** RC2 (from the JDK). */
class Rc2Cipher extends SymmetricAlgorithm {
	public Rc2Cipher() {
		super("RC2", 128, 64, 64);
	}
}
