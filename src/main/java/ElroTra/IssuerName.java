package ElroTra;

/**
 The issuer Name of an IssuerAndSerialNumber (IssuerAndSerial), kept encoded.
 */
class IssuerName {
	public byte[] name = null;

	public void readFrom(DerReader in) {
		// The Name is kept as its read bytes and is not parsed into attributes.
		name = in.readBytes();
	}
}
