package ElroTra;

/** BLAKE2S-256 digest (from the BouncyCastle). */
class Blake2sHash extends HashAlgorithm {
	public Blake2sHash() {
		super("BLAKE2S-256");
	}
}
