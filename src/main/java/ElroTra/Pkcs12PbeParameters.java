/*
 * Fills salt and then iterations from a DER SEQUENCE, in that order.
 */
package ElroTra;

/**
 PKCS#12 PBE parameters (RFC 7292 C).
 */
class Pkcs12PbeParameters {
	public byte[] salt = null;
	public int iterations = 0;

	public void decode(DerReader in) {
		in.beginSequence();
		salt = in.readOctetString();
		iterations = in.readInteger().intValue();
		in.endSequence();
	}
}
