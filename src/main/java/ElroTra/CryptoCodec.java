/*
 * Asymmetric cipher contract: after initialize, encrypt turns one byte array into an array of byte
 * chunks, and decrypt turns such chunks back into one array.
 */
package ElroTra;

public abstract class CryptoCodec extends AsymmetricAlgorithm {
	public abstract byte[] decrypt(byte chunks[][]) throws CipherException;

	public abstract byte[][] encrypt(byte data[]) throws CipherException;

	public abstract void initialize(CipherParams params) throws CipherException;
}
