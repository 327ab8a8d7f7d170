package ElroTra;

/** SHA-512 digest (from the JDK). */
class Sha512Hash extends HashAlgorithm {
	public Sha512Hash() {
		super("SHA-512");
	}
}
