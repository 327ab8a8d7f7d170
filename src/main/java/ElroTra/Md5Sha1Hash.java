package ElroTra;

/** MD5 and SHA-1 of the same data, joined (36 bytes; the TLS 1.0 handshake hash). */
class Md5Sha1Hash extends HashAlgorithm {
	public Md5Sha1Hash() {
		super("MD5");
	}

	@Override
	public byte[] computeHash(byte[] data) throws CipherException {
		byte[] md5 = getDigest("MD5").digest(data);
		byte[] sha1 = getDigest("SHA-1").digest(data);
		byte[] result = new byte[md5.length + sha1.length];
		System.arraycopy(md5, 0, result, 0, md5.length);
		System.arraycopy(sha1, 0, result, md5.length, sha1.length);
		return result;
	}
}
