package ElroTra;

/** Blowfish (from the JDK). */
class BlowfishCipher extends SymmetricAlgorithm {
	public BlowfishCipher() {
		super("Blowfish", 128, 64, 64);
	}
}
