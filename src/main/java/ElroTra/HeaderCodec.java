/*
 * Encodes and decodes the version INTEGER that opens a PKCS#8 PrivateKeyInfo.
 */
package ElroTra;

import java.math.BigInteger;

/**
 The version INTEGER that begins a PrivateKeyInfoCodec (PKCS#8 PrivateKeyInfo).
 */
class HeaderCodec extends Asn1Element {
	public BigInteger version = BigInteger.ZERO;

	public HeaderCodec() {
		// Tag 2 is the ASN.1 universal tag for INTEGER.
		tag = 2;
	}

	@Override
	public void encode(DerWriter encoder) {
		encoder.writeInteger(version);
	}

	@Override
	protected int decodeContents(byte[] contents, int pos) {
		version = new DerReader(element(contents)).readInteger();
		return finishDecoding(contents, end);
	}
}
