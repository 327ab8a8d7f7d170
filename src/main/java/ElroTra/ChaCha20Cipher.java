package ElroTra;

import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.spec.ChaCha20ParameterSpec;

/** ChaCha20 of RFC 8439, a stream cipher with a 96-bit nonce and the block counter from 1 (from the JDK). */
class ChaCha20Cipher extends SymmetricAlgorithm {
	public ChaCha20Cipher() {
		super("ChaCha20", 256, 0, 96);
	}

	@Override
	protected AlgorithmParameterSpec getParameters(byte[] iv) {
		return new ChaCha20ParameterSpec(iv, 1);
	}
}
