/*
 * Each of the four fields sits under its own explicit context tag, [0] to [3]. decode reads
 * whichever tagged fields are present and keeps the defaults for the rest. encode writes a field
 * only when it differs from its default, so an all-default object encodes as an empty SEQUENCE.
 */
package ElroTra;

import java.math.BigInteger;

/**
 RSASSA-PSS parameters (RFC 8017 A.2.3); an absent algorithm (null) is the default SHA-1 one.
 */
class PssParameters {
	public AlgorithmIdentifier hashAlgorithm = null;
	public AlgorithmIdentifier maskGenAlgorithm = null;
	public int saltLength = 20;
	public int trailerField = 1;

	public void decode(DerReader in) {
		in.beginSequence();
		while (in.hasMore()) {
			int tag = in.peekTag();
			in.enterTag(tag);
			if (tag == 0xA0) {
				hashAlgorithm = new AlgorithmIdentifier();
				hashAlgorithm.decode(in);
			} else if (tag == 0xA1) {
				maskGenAlgorithm = new AlgorithmIdentifier();
				maskGenAlgorithm.decode(in);
			} else if (tag == 0xA2)
				saltLength = in.readInteger().intValue();
			else if (tag == 0xA3)
				trailerField = in.readInteger().intValue();
			in.exitTag();
		}
		in.endSequence();
	}

	public void encode(DerWriter out) {
		out.writeTag(48);
		if (hashAlgorithm != null) {
			out.writeTag(0xA0);
			hashAlgorithm.encode(out);
			out.close();
		}
		if (maskGenAlgorithm != null) {
			out.writeTag(0xA1);
			maskGenAlgorithm.encode(out);
			out.close();
		}
		// 20 and 1 are the field defaults set above, and DER leaves default values out of the
		// encoding.
		if (saltLength != 20) {
			out.writeTag(0xA2);
			out.writeInteger(BigInteger.valueOf(saltLength));
			out.close();
		}
		if (trailerField != 1) {
			out.writeTag(0xA3);
			out.writeInteger(BigInteger.valueOf(trailerField));
			out.close();
		}
		out.close();
	}
}
