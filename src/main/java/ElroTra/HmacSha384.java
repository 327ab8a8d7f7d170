package ElroTra;

/** HmacSHA384 (from the JDK). */
class HmacSha384 extends KeyedHashAlgorithm {
	public HmacSha384() {
		super("HmacSHA384");
	}
}
