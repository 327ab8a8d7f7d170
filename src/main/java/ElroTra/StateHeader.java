package ElroTra;

/**
 The issuer Name of an IssuerAndSerialNumber (SerializedState), kept encoded.
 */
class StateHeader {
	public byte[] name = null;

	public void readFrom(DerReader in) {
		name = in.readBytes();
	}
}
