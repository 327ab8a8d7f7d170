package ElroTra;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/** Key numbers turned into JCA keys. */
abstract class KeyData {
	public int keyType;
	public PublicKey publicKey;
	public PrivateKey privateKey;

	/** The JCA key factory, from the named JCA provider when one is given. */
	protected KeyFactory getKeyFactory(String algorithm, String provider) throws GeneralSecurityException {
		if (provider == null || provider.length() == 0)
			return KeyFactory.getInstance(algorithm);
		return KeyFactory.getInstance(algorithm, provider);
	}

	public abstract int getKeySize();
}
