package ElroTra;

import java.util.Arrays;

/**
 The SET OF attributes that ends a SafeBagCodec (PKCS#12 SafeBag: bagAttributes),
 the attributes kept encoded.
 */
class ExtraCodec extends Asn1Element {
	public byte[] attributes = Defaults.EMPTY_BYTES;
	public CodecSettings settings = null;

	public ExtraCodec() {
		// 49 is 0x31, the DER tag of a constructed SET.
		tag = 49;
	}

	public ExtraCodec(CodecSettings settings) {
		this();
		this.settings = settings;
	}

	@Override
	public void encode(DerWriter encoder) {
		encoder.writeTag(tag);
		encoder.writeBytes(attributes);
		encoder.close();
	}

	@Override
	protected int decodeContents(byte[] contents, int pos) {
		// The contents are kept as raw bytes up to end, and encode writes them back unchanged.
		attributes = Arrays.copyOfRange(contents, pos, end);
		return finishDecoding(contents, end);
	}
}
