package ElroTra;

/** HmacSHA1 (from the JDK). */
class HmacSha1 extends KeyedHashAlgorithm {
	public HmacSha1() {
		super("HmacSHA1");
	}
}
