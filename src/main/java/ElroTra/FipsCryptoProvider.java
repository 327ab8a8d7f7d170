/*
 * Restricts the default crypto provider to approved algorithms. Each factory method first passes
 * the requested name through approve(), and only a name that passes reaches the inherited
 * implementation. A refused name stops with CipherException before any algorithm object is made.
 */
package ElroTra;

import java.util.Arrays;
import java.util.List;

/** The default provider limited to the algorithms FIPS 140-3 approves; any other name gives CipherException. */
class FipsCryptoProvider extends DefaultCryptoProvider
{
    /** Approved names, lower case without "-" or "_". */
    private static final List approved = Arrays.asList(new String[] {
        "rsa", "dsa", "ecc", "ecdsa", "ecdh",
        "sha1", "sha224", "sha256", "sha384", "sha512", "sha512/224", "sha512/256",
        "sha3224", "sha3256", "sha3384", "sha3512", "shake128", "shake256",
        "hmacsha1", "hmacsha224", "hmacsha256", "hmacsha384", "hmacsha512",
        "rng", "hashdrbg",
        "aes", "aesgcm", "aesccm" });

    private static String approve(String name) throws CipherException
    {
        // Matching ignores case, "-" and "_". For example, "SHA-256" becomes "sha256" and
        // "HMAC_SHA512" becomes "hmacsha512", and both pass, while "MD5" becomes "md5" and is
        // refused. A null name fails here with NullPointerException.
        if (!approved.contains(name.toLowerCase().replace("-", "").replace("_", "")))
            throw new CipherException("\"" + name + "\" is not a FIPS approved algorithm.");
        // The caller's own spelling goes on to the superclass, not the normalized one, so the
        // superclass resolves the name exactly as given.
        return name;
    }

    @Override
    public String getProviderName()
    {
        return ("Acme FIPS Crypto Provider");
    }

    @Override
    public AsymmetricAlgorithm getAsymmetricAlgorithm(String name) throws CipherException
    {
        return super.getAsymmetricAlgorithm(approve(name));
    }

    @Override
    public HashAlgorithm createHash(String name) throws CipherException
    {
        return super.createHash(approve(name));
    }

    @Override
    public KeyedHashAlgorithm createKeyedHash(String name) throws CipherException
    {
        return super.createKeyedHash(approve(name));
    }

    @Override
    public RandomNumberGenerator getRandomNumberGenerator(String name) throws CipherException
    {
        return super.getRandomNumberGenerator(approve(name));
    }

    @Override
    public SymmetricAlgorithm createSymmetricAlgorithm(String name) throws CipherException
    {
        return super.createSymmetricAlgorithm(approve(name));
    }
}
