package ElroTra;

import java.io.ByteArrayOutputStream;
import javax.crypto.Cipher;

/** The encryptor or decryptor of a symmetric algorithm: a JCA cipher, or (with no cipher) a whole-message transform. */
class CipherEngine {
	private Cipher cipher;
	private int blockBytes;
	private ByteArrayOutputStream pending;

	CipherEngine(Cipher cipher) {
		this.cipher = cipher;
		this.blockBytes = Math.max(cipher.getBlockSize(), 1);
	}

	/** For algorithms that transform the whole message at the end: transformMessage does the work. */
	protected CipherEngine() {
		this.pending = new ByteArrayOutputStream();
	}

	protected byte[] transformMessage(byte[] message) throws CipherException {
		return message;
	}

	/** Transforms the whole blocks of the input; returns the count of bytes written to the output. */
	public int transformBlock(byte[] input, int offset, int count, byte[] output, int outputOffset) throws CipherException {
		if (cipher == null) {
			pending.write(input, offset, count);
			return 0;
		}
		try {
			return cipher.update(input, offset, count - count % blockBytes, output, outputOffset);
		} catch (Exception e) {
			throw new CipherException(e.toString());
		}
	}

	public byte[] transformFinalBlock(byte[] input, int offset, int count) throws CipherException {
		if (cipher == null) {
			pending.write(input, offset, count);
			return transformMessage(pending.toByteArray());
		}
		try {
			return cipher.doFinal(input, offset, count);
		} catch (Exception e) {
			throw new CipherException(e.toString());
		}
	}
}
