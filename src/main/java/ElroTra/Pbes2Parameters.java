package ElroTra;

import java.math.BigInteger;

/**
 PBES2 parameters (RFC 8018 A.4): the key derivation function (PBKDF2, A.2) and the
 encryption scheme. An absent prf (null) is the default hmacWithSHA1, an absent key
 length is -1.
 */
class Pbes2Parameters {
	public String keyDerivationFunc = "1.2.840.113549.1.5.12";
	public byte[] salt = null;
	public int iterationCount = 0;
	public int keyLength = -1;
	public AlgorithmIdentifier prf = null;
	public AlgorithmIdentifier encryptionScheme = new AlgorithmIdentifier();

	/**
	 * Reads PBES2-params: the key derivation AlgorithmIdentifier holding PBKDF2-params, then the
	 * encryption scheme. The endSequence calls close these innermost first.
	 */
	public void decode(DerReader in) {
		in.beginSequence();
		in.beginSequence();
		keyDerivationFunc = in.readObjectIdentifier();
		in.beginSequence();
		salt = in.readOctetString();
		iterationCount = in.readInteger().intValue();
		// keyLength is optional and is an INTEGER (tag 2), so any other element here is taken as
		// the prf.
		if (in.hasMore() && in.peekTag() == 2)
			keyLength = in.readInteger().intValue();
		if (in.hasMore()) {
			prf = new AlgorithmIdentifier();
			prf.decode(in);
		}
		in.endSequence();
		in.endSequence();
		encryptionScheme.decode(in);
		in.endSequence();
	}

	public void encode(DerWriter out) {
		out.writeTag(48);
		out.writeTag(48);
		out.writeOid(keyDerivationFunc);
		out.writeTag(48);
		out.writeOctetString(salt);
		out.writeInteger(BigInteger.valueOf(iterationCount));
		// -1 leaves keyLength out, just as decode sets it when absent, so decoding and encoding
		// round-trip.
		if (keyLength != -1)
			out.writeInteger(BigInteger.valueOf(keyLength));
		if (prf != null)
			prf.encode(out);
		out.close();
		out.close();
		encryptionScheme.encode(out);
		out.close();
	}
}
