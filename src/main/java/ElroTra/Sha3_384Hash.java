package ElroTra;

/** SHA3-384 digest (from the JDK). */
class Sha3_384Hash extends HashAlgorithm {
	public Sha3_384Hash() {
		super("SHA3-384");
	}
}
