package ElroTra;

/** Elliptic curve keys, P-256 by default (from the JDK). */
class EccAlgorithm extends AsymmetricAlgorithm {
	public EccAlgorithm() {
		algorithm = "EC";
		keySize = 256;
	}
}
