package ElroTra;

/**
 The OID that begins a SafeBagCodec (PKCS#12 SafeBag: bagId).
 */
class NameCodec extends Asn1Element {
	public String oid = "";

	public NameCodec() {
		// 6 is the ASN.1 universal tag for OBJECT IDENTIFIER.
		tag = 6;
	}

	@Override
	public void encode(DerWriter encoder) {
		encoder.writeOid(oid);
	}

	@Override
	protected int decodeContents(byte[] contents, int pos) {
		oid = new DerReader(element(contents)).readObjectIdentifier();
		return finishDecoding(contents, end);
	}
}
