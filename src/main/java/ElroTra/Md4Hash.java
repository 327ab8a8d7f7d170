package ElroTra;

/** MD4 digest (from the BouncyCastle). */
class Md4Hash extends HashAlgorithm {
	public Md4Hash() {
		super("MD4");
	}
}
