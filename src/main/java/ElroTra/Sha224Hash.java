package ElroTra;

/** SHA-224 digest (from the JDK). */
class Sha224Hash extends HashAlgorithm {
	public Sha224Hash() {
		super("SHA-224");
	}
}
