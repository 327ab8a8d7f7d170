package ElroTra;

/** MD2 digest (from the JDK). */
class Md2Hash extends HashAlgorithm {
	public Md2Hash() {
		super("MD2");
	}
}
