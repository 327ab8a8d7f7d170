package ElroTra;

/** HmacMD5 (from the JDK). */
class HmacMd5 extends KeyedHashAlgorithm {
	public HmacMd5() {
		super("HmacMD5");
	}
}
