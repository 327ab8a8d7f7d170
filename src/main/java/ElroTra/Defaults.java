package ElroTra;

/** Shared default values: the empty byte array and the DES switch. */
class Defaults {
	/** An empty byte array. */
	static final byte[] EMPTY_BYTES = new byte[0];

	/** Single DES is refused unless this is set. */
	static boolean ALLOW_DES = false;
}
