package ElroTra;

/** Key numbers of an asymmetric algorithm, unsigned big-endian. */
class CipherParams {
	public byte[] prime;
	public byte[] generator;
	public byte[] publicKey;
	public byte[] privateKey;
}
