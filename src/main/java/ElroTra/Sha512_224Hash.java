package ElroTra;

/** SHA-512/224 digest (from the JDK). */
class Sha512_224Hash extends HashAlgorithm {
	public Sha512_224Hash() {
		super("SHA-512/224");
	}
}
