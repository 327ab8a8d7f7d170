package ElroTra;

import java.util.Arrays;

/**
 The OCTET STRING that ends a PrivateKeyInfoCodec (PKCS#8 PrivateKeyInfo: the key).
 */
class DataCodec extends Asn1Element {
	public byte[] data = Defaults.EMPTY_BYTES;

	public DataCodec() {
		tag = 4;
	}

	@Override
	public void encode(DerWriter encoder) {
		encoder.writeOctetString(data);
	}

	@Override
	protected int decodeContents(byte[] contents, int pos) {
		// The key is every byte from pos to the element's end, copied out of contents.
		data = Arrays.copyOfRange(contents, pos, end);
		return finishDecoding(contents, end);
	}
}
