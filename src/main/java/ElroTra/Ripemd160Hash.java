package ElroTra;

/** RIPEMD160 digest (from the BouncyCastle). */
class Ripemd160Hash extends HashAlgorithm {
	public Ripemd160Hash() {
		// The digest is named RIPEMD160, as the class note says.
		super("RIPEMD160");
	}
}
