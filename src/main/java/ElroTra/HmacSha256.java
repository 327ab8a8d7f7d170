package ElroTra;

/** HmacSHA256 (from the JDK). */
class HmacSha256 extends KeyedHashAlgorithm {
	public HmacSha256() {
		super("HmacSHA256");
	}
}
