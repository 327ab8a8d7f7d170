package ElroTra;

/**
 The ResponseBytes of an OCSP response (RFC 6960 4.2.1).
 */
class ResponseBytes {
	public String responseType = "";
	public byte[] response = null;

	/**
	 * The OID comes first, then the octet string whose bytes are the DER encoding of a response of
	 * that type, left undecoded here.
	 */
	public void read(DerReader in) {
		in.beginSequence();
		responseType = in.readObjectIdentifier();
		response = in.readOctetString();
		in.endSequence();
	}
}
