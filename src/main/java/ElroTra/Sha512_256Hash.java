package ElroTra;

/** SHA-512/256 digest (from the JDK). */
class Sha512_256Hash extends HashAlgorithm {
	public Sha512_256Hash() {
		super("SHA-512/256");
	}
}
