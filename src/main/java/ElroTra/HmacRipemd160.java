package ElroTra;

/** HmacRIPEMD160 (from the BouncyCastle). */
class HmacRipemd160 extends KeyedHashAlgorithm {
	public HmacRipemd160() {
		super("HmacRIPEMD160");
	}
}
