package ElroTra;

import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM with a 128-bit tag after the cipher text (from the JDK). */
class AesGcmCipher extends SymmetricAlgorithm {
	public AesGcmCipher() {
		super("AES", 256, 128, 96);
		mode = 7;
		padding = 1;
	}

	@Override
	protected AlgorithmParameterSpec getParameters(byte[] iv) {
		return new GCMParameterSpec(128, iv);
	}
}
