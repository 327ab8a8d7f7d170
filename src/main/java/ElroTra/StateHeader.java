package ElroTra;

/**
 The issuer Name of an IssuerAndSerialNumber (SerializedState), kept encoded.
 */
class StateHeader {
	public byte[] name = null;

	public void readFrom(JsonInput in) {
		name = in.readBytes();
	}
}
