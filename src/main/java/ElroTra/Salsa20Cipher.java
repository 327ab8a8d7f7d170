package ElroTra;

/** Salsa20, a stream cipher with a 64-bit nonce (from BouncyCastle). */
class Salsa20Cipher extends SymmetricAlgorithm {
	public Salsa20Cipher() {
		super("Salsa20", 256, 0, 64);
	}
}
