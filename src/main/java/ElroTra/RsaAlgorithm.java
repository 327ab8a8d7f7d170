package ElroTra;

/** RSA (from the JDK). */
class RsaAlgorithm extends AsymmetricAlgorithm {
	public RsaAlgorithm() {
		algorithm = "RSA";
		keySize = 2048;
	}
}
