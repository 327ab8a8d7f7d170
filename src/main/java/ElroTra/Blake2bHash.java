package ElroTra;

/** BLAKE2B-512 digest (from the BouncyCastle). */
class Blake2bHash extends HashAlgorithm {
	public Blake2bHash() {
		super("BLAKE2B-512");
	}
}
