package ElroTra;

public abstract class CryptoCodec extends AsymmetricAlgorithm {
	public abstract byte[] encode(byte chunks[][]) throws CipherException;

	public abstract byte[][] decode(byte data[]) throws CipherException;

	public abstract void initialize(CipherParams params) throws CipherException;
}
