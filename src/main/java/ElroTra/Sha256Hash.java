package ElroTra;

/** SHA-256 digest (from the JDK). */
class Sha256Hash extends HashAlgorithm {
	public Sha256Hash() {
		super("SHA-256");
	}
}
