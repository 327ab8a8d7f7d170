package ElroTra;

/** SHA3-512 digest (from the JDK). */
class Sha3_512Hash extends HashAlgorithm {
	public Sha3_512Hash() {
		super("SHA3-512");
	}
}
