package ElroTra;

/** SHA-1 digest (from the JDK). */
class Sha1Hash extends HashAlgorithm {
	public Sha1Hash() {
		super("SHA-1");
	}
}
