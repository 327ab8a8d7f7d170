package ElroTra;

/** SHAKE128 digest with 256 bits of output (from the JDK). */
class Shake128Hash extends HashAlgorithm {
	public Shake128Hash() {
		super("SHAKE128");
	}
}
