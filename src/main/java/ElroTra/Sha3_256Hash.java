package ElroTra;

/** SHA3-256 digest (from the JDK). */
class Sha3_256Hash extends HashAlgorithm {
	public Sha3_256Hash() {
		super("SHA3-256");
	}
}
