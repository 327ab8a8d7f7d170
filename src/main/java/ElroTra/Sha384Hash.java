package ElroTra;

/** SHA-384 digest (from the JDK). */
class Sha384Hash extends HashAlgorithm {
	public Sha384Hash() {
		super("SHA-384");
	}
}
