package ElroTra;

/** HmacSHA224 (from the JDK). */
class HmacSha224 extends KeyedHashAlgorithm {
	public HmacSha224() {
		super("HmacSHA224");
	}
}
