package ElroTra;

/** DSA (from the JDK). */
class DsaAlgorithm extends AsymmetricAlgorithm {
	public DsaAlgorithm() {
		algorithm = "DSA";
		keySize = 2048;
	}
}
