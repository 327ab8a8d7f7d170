/*
 * Decodes a DER SignedData sequence field by field in a fixed order. The digest algorithms are
 * kept decoded, while certificates, CRLs and signer infos are kept as the raw bytes of each
 * element.
 */
package ElroTra;

import java.util.Vector;

/**
 CMS SignedData (RFC 5652 5.1). Certificates, CRLs and signer infos are kept encoded.
 */
class SignedData {
	public int version = 0;
	public Vector<AlgorithmIdentifier> digestAlgorithms = new Vector<AlgorithmIdentifier>();
	public EncapsulatedContentInfo encapContentInfo = new EncapsulatedContentInfo();
	public Vector<byte[]> certificates = new Vector<byte[]>();
	public Vector<byte[]> crls = new Vector<byte[]>();
	public Vector<byte[]> signerInfos = new Vector<byte[]>();

	/**
	 * Appends to the lists, so a second read on the same object keeps the earlier entries.
	 */
	public void read(DerReader in) {
		in.beginSequence();
		version = in.readInteger().intValue();
		// 49 (0x31) is the DER SET tag; each AlgorithmIdentifier inside it is decoded until the
		// set is exhausted.
		in.enterTag(49);
		while (in.hasMore()) {
			AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
			algorithm.decode(in);
			digestAlgorithms.add(algorithm);
		}
		in.exitTag();
		encapContentInfo.readFrom(in);
		// Certificates [0] and CRLs [1] are optional, so each is read only when its tag comes
		// next.
		if (in.peekTag() == 0xA0)
			readAll(in, 0xA0, certificates);
		if (in.peekTag() == 0xA1)
			readAll(in, 0xA1, crls);
		readAll(in, 49, signerInfos);
		in.endSequence();
	}

	private static void readAll(DerReader in, int tag, Vector<byte[]> list) {
		in.enterTag(tag);
		while (in.hasMore())
			list.add(in.readBytes());
		in.exitTag();
	}
}
