package ElroTra;

/** MD5 digest (from the JDK). */
class Md5Hash extends HashAlgorithm {
	public Md5Hash() {
		super("MD5");
	}
}
