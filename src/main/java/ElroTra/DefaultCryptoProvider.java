/*
 * Maps algorithm names to new algorithm objects for five kinds: asymmetric, hash, keyed hash,
 * random number generator and symmetric. Each factory method lower-cases the requested name and
 * compares it with a fixed set of aliases. On a match it returns a new instance, so no algorithm
 * object is shared between calls; when nothing matches it throws CipherException. The constructor
 * fills separate name lists that the getters return. Each list names only part of what its factory
 * accepts, so a name missing from a list may still be creatable.
 */
package ElroTra;

import java.util.List;
import java.util.Vector;

/**
 * Keeps five Vector-backed name lists that are filled once by the constructor and never replaced
 * afterwards.
 */
class DefaultCryptoProvider extends CryptoProvider
{

    /**
     * Asymmetric algorithm names
     */
    private List asymmetricNames = new Vector();
    /**
     * Hash algorithm names
     */
    private List hashNames = new Vector();
    /**
     * Keyed hash algorithm names
     */
    private List keyedHashNames = new Vector();
    /**
     * Random number generators
     */
    private List randomNames = new Vector();
    /**
     * Symmetric algorithm names
     */
    private List symmetricNames = new Vector();

    /**
     * Every name added here is already lower case and is matched by the factory method of the same
     * kind, so any listed name can be passed straight back to that factory.
     */
    public DefaultCryptoProvider()
    {
        this.asymmetricNames.add("rsa");
        this.asymmetricNames.add("dsa");
        this.asymmetricNames.add("elgamal");
        this.asymmetricNames.add("ecdsa");
        this.asymmetricNames.add("eddsa");

        this.hashNames.add("sha1");
        this.hashNames.add("sha256");
        this.hashNames.add("sha-256");
        this.hashNames.add("sha384");
        this.hashNames.add("sha-384");
        this.hashNames.add("sha512");
        this.hashNames.add("sha-512");
        this.hashNames.add("sha224");
        this.hashNames.add("sha-224");
        this.hashNames.add("md2");
        this.hashNames.add("md4");
        this.hashNames.add("md5");
        this.hashNames.add("md5sha1");

        this.keyedHashNames.add("hmacsha1");
        this.keyedHashNames.add("hmacsha256");
        this.keyedHashNames.add("hmacmd5");
        this.keyedHashNames.add("hmacsha224");
        this.keyedHashNames.add("hmacsha384");
        this.keyedHashNames.add("hmacsha512");
        this.keyedHashNames.add("hmacripemd160");
        this.keyedHashNames.add("umac");

        // The same name can mean different classes in different factories: "rc4" gives Rc4Rng from
        // getRandomNumberGenerator but Rc4Cipher from createSymmetricAlgorithm.
        this.randomNames.add("rng");
        this.randomNames.add("rc4");
        this.randomNames.add("hash_drbg");

        this.symmetricNames.add("aes");
        this.symmetricNames.add("aes-gcm");
        this.symmetricNames.add("3des");
        this.symmetricNames.add("tripledes");
        this.symmetricNames.add("des");
        this.symmetricNames.add("cast5");
        this.symmetricNames.add("cast128");
        this.symmetricNames.add("blowfish");
        this.symmetricNames.add("arcfour");
        this.symmetricNames.add("chacha20-poly1305");
        this.symmetricNames.add("aes-ccm");
    }

    @Override
    public String getProviderName()
    {
        return ("Acme Default Crypto Provider");
    }

    @Override
    public List listEntries()
    {
        // Returns only the asymmetric names, and it returns the provider's own Vector, so a caller
        // that adds to or removes from the result changes what later calls see.
        return this.asymmetricNames;
    }

    /**
     * Like listEntries, these getters hand out the live lists rather than copies of them.
     */
    public List getHashNames()
    {
        return this.hashNames;
    }

    public List getKeyedHashNames()
    {
        return this.keyedHashNames;
    }
    
    public List getSymmetricNames()
    {
        return this.symmetricNames;
    }

    @Override
    public AsymmetricAlgorithm getAsymmetricAlgorithm(String name) throws CipherException
    {
        AsymmetricAlgorithm result = null;
        // Lower-casing makes "RSA" and "Rsa" equivalent; a null name fails here with a
        // NullPointerException before any comparison.
        String lcname = name.toLowerCase();

        // Several elliptic-curve aliases (ecc, ecdsa, ecdh, ecies, eddsa) all yield the same
        // EccAlgorithm class, so the caller's name is not kept to tell them apart.
        if (lcname.equals("rsa"))
            result = new RsaAlgorithm();
        else if (lcname.equals("dsa"))
            result = new DsaAlgorithm();
        else if (lcname.equals("elgamal"))
            result = new ElGamalCipher();
        else if (lcname.equals("ecc") || lcname.equals("ecdsa") || lcname.equals("ecdh") || lcname.equals("ecies") || lcname.equals("eddsa"))
            result = new EccAlgorithm();
        else
            throw new CipherException("Could not create asymmetric algorithm: \"" + name + "\" not supported.");

        return result;
    }

    @Override
    public HashAlgorithm createHash(String name) throws CipherException
    {
        HashAlgorithm result = null;
        String lcname = name.toLowerCase();

        // Most hash names accept both a plain and a hyphenated spelling, e.g. "SHA-256"
        // lower-cases to "sha-256" and matches the same branch as "sha256"; the SHA-3 names accept
        // an underscore or a hyphen instead.
        if (lcname.equals("sha1") || lcname.equals("sha-1"))
            result = new Sha1Hash();
        else if (lcname.equals("md2"))
            result = new Md2Hash();
        else if (lcname.equals("md4"))
            result = new Md4Hash();
        else if (lcname.equals("md5"))
            result = new Md5Hash();
        else if (lcname.equals("md5sha1"))
            result = new Md5Sha1Hash();
        else if (lcname.equals("sha224") || lcname.equals("sha-224"))
            result = new Sha224Hash();
        else if (lcname.equals("sha256") || lcname.equals("sha-256"))
            result = new Sha256Hash();
        else if (lcname.equals("sha384") || lcname.equals("sha-384"))
            result = new Sha384Hash();
        else if (lcname.equals("sha512") || lcname.equals("sha-512"))
            result = new Sha512Hash();
        else if (lcname.equals("sha512/224") || lcname.equals("sha-512/224"))
            result = new Sha512_224Hash();
        else if (lcname.equals("sha512/256") || lcname.equals("sha-512/256"))
            result = new Sha512_256Hash();
        else if (lcname.equals("ripemd160") || lcname.equals("ripemd-160") || lcname.equals("md160"))
            result = new Ripemd160Hash();
        else if (lcname.equals("sha3_224") || lcname.equals("sha3-224"))
            result = new Sha3_224Hash();
        else if (lcname.equals("sha3_256") || lcname.equals("sha3-256"))
            result = new Sha3_256Hash();
        else if (lcname.equals("sha3_384") || lcname.equals("sha3-384"))
            result = new Sha3_384Hash();
        else if (lcname.equals("sha3_512") || lcname.equals("sha3-512"))
            result = new Sha3_512Hash();
        else if (lcname.equals("shake256"))
            result = new Shake256Hash();
        else if (lcname.equals("shake128"))
            result = new Shake128Hash();
        else if (lcname.equals("blake2b"))
            result = new Blake2bHash();
        else if (lcname.equals("blake2s"))
            result = new Blake2sHash();
        else
            throw new CipherException("Could not create hash algorithm: \"" + name + "\" not supported.");

        return result;
    }

    @Override
    public KeyedHashAlgorithm createKeyedHash(String name) throws CipherException
    {
        KeyedHashAlgorithm result = null;
        // Hyphens are removed before lower-casing, so "HMAC-SHA-256" becomes "HMACSHA256", then
        // "hmacsha256". The exception message therefore shows the name without its hyphens.
        name = name.replace("-", "");
        String lcname = name.toLowerCase();

        if (lcname.equals("hmacsha1"))
            result = new HmacSha1();
        else if (lcname.equals("hmacmd5"))
            result = new HmacMd5();
        else if (lcname.equals("hmacsha256"))
            result = new HmacSha256();
        else if (lcname.equals("hmacsha224"))
            result = new HmacSha224();
        else if (lcname.equals("hmacsha384"))
            result = new HmacSha384();
        else if (lcname.equals("hmacsha512"))
            result = new HmacSha512();
        else if (lcname.equals("hmacripemd160"))
            result = new HmacRipemd160();
        else if (lcname.equals("umac"))
            result = new Umac();
        else
            throw new CipherException("Could not create keyed hash algorithm: \"" + name + "\" not supported.");

        return result;
    }

    @Override
    public RandomNumberGenerator getRandomNumberGenerator(String name) throws CipherException
    {
        RandomNumberGenerator result = null;
        String lcname = name.toLowerCase();

        if (lcname.equals("rng"))
            result = new DefaultRng();
        else if (lcname.equals("rc4"))
            result = new Rc4Rng();
        else if (lcname.equals("hash_drbg"))
            result = new HashDrbg();
        else
            throw new CipherException("Could not create random number generator: \"" + name + "\" not supported.");

        return result;
    }

    @Override
    public SymmetricAlgorithm createSymmetricAlgorithm(String name) throws CipherException
    {
        SymmetricAlgorithm result = null;
        // Unlike createKeyedHash, hyphens are kept here, so "aes-gcm" matches but "aesgcm" throws.
        String lcname = name.toLowerCase();

        if (lcname.equals("aes"))
            result = new AesCipher();
        else if (lcname.equals("3des") || lcname.equals("tripledes"))
            result = new TripleDesCipher();
        else if (lcname.equals("des"))
            result = new DesCipher();
        else if (lcname.equals("rc2"))
            result = new Rc2Cipher();
        else if (lcname.equals("cast5") || lcname.equals("cast128"))
            result = new Cast5Cipher();
        else if (lcname.equals("blowfish"))
            result = new BlowfishCipher();
        else if (lcname.equals("twofish"))
            result = new TwofishCipher();
        else if (lcname.equals("idea"))
            result = new IdeaCipher();
        else if (lcname.equals("rc4") || lcname.equals("arcfour"))
            result = new Rc4Cipher();
        else if (lcname.equals("tea"))
            result = new TeaCipher();
        else if (lcname.equals("xtea") || lcname.equals("blocktea"))
            result = new XteaCipher();
        else if (lcname.equals("xxtea") || lcname.equals("correctedblocktea"))
            result = new XxteaCipher();
        else if (lcname.equals("rijndael"))
            result = new RijndaelCipher();
        else if (lcname.equals("aes-gcm"))
            result = new AesGcmCipher();
        else if (lcname.equals("aes-ccm"))
            result = new CcmCipher();
        else if (lcname.equals("aes-ocb"))
            result = new AesOcbCipher();
        else if (lcname.equals("chacha20"))
            result = new ChaCha20Cipher();
        else if (lcname.equals("chacha20-poly1305"))
            result = new ChaCha20Poly1305Cipher();
        else if (lcname.equals("salsa20"))
            result = new Salsa20Cipher();
        else
            throw new CipherException("Could not create symmetric algorithm: \"" + name + "\" not supported.");

        return result;
    }
}
