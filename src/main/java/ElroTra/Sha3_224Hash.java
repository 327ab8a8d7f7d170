package ElroTra;

/** SHA3-224 digest (from the JDK). */
class Sha3_224Hash extends HashAlgorithm {
	public Sha3_224Hash() {
		super("SHA3-224");
	}
}
