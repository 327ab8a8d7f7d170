package ElroTra;

/** SHAKE256 digest with 512 bits of output (from the JDK). */
class Shake256Hash extends HashAlgorithm {
	public Shake256Hash() {
		super("SHAKE256");
	}
}
