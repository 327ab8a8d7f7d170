package ElroTra;

import javax.crypto.Cipher;

/** Random bytes from the RC4 key stream (the JDK's "ARCFOUR"), keyed from the strong random source. */
class Rc4Rng extends RandomNumberGenerator {
	private Cipher cipher;

	public Rc4Rng() throws CipherException {
		cipher = SymmetricAlgorithm.open("ARCFOUR", "ARCFOUR", Cipher.ENCRYPT_MODE, RandomBytes.generate(32), null);
	}

	@Override
	public void getBytes(byte[] data) {
		byte[] stream = cipher.update(new byte[data.length]);
		System.arraycopy(stream, 0, data, 0, data.length);
	}
}
