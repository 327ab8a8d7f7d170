package ElroTra;

/** HmacSHA512 (from the JDK). */
class HmacSha512 extends KeyedHashAlgorithm {
	public HmacSha512() {
		super("HmacSHA512");
	}
}
