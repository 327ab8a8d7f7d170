package ElroTra;

/** ChaCha20-Poly1305 of RFC 8439, the tag after the cipher text (from the JDK). */
class ChaCha20Poly1305Cipher extends SymmetricAlgorithm {
	public ChaCha20Poly1305Cipher() {
		super("ChaCha20-Poly1305", 256, 0, 96);
		keyAlgorithm = "ChaCha20";
	}
}
