package ElroTra;

import java.util.Arrays;

/** An AEAD algorithm: the whole message is worked at the end, the tag follows the cipher text. */
abstract class CipherBase extends SymmetricAlgorithm {
	/** The key, nonce, tag and associated data of one operation; tagLength is in bytes. */
	static class Context {
		byte[] key;
		byte[] nonce;
		byte[] tag;
		byte[] associatedData;
		int tagLength;
	}

	/** Tag length in bytes. */
	protected int tagLength = 16;

	protected CipherBase() throws CipherException {
		mode = 0;
		padding = 1;
	}

	/** Encrypts or decrypts data in place; the tag is written to or read from ctx.tag. */
	protected abstract void apply(Context ctx, byte[] data, int offset, int length, boolean encrypt) throws CipherException;

	@Override
	public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CipherException {
		return engine(key, iv, true);
	}

	@Override
	public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CipherException {
		return engine(key, iv, false);
	}

	private CipherEngine engine(final byte[] key, final byte[] iv, final boolean encrypt) {
		return new CipherEngine() {
			@Override
			protected byte[] transformMessage(byte[] message) throws CipherException {
				Context ctx = new Context();
				ctx.key = key;
				ctx.nonce = iv;
				ctx.tagLength = tagLength;
				ctx.tag = new byte[tagLength];
				if (encrypt) {
					apply(ctx, message, 0, message.length, true);
					byte[] result = Arrays.copyOf(message, message.length + tagLength);
					System.arraycopy(ctx.tag, 0, result, message.length, tagLength);
					return result;
				}
				int length = message.length - tagLength;
				if (length < 0)
					throw new CipherException("The data is too short.");
				System.arraycopy(message, length, ctx.tag, 0, tagLength);
				byte[] data = Arrays.copyOf(message, length);
				apply(ctx, data, 0, length, false);
				return data;
			}
		};
	}
}
