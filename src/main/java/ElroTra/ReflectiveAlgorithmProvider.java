/*
 * Crypto provider that loads a class by name, creates it with its no-argument constructor, and
 * forwards every provider call to a public method of the same name on that instance through
 * reflection. Algorithm lookups pass the algorithm name as the only argument, and their results
 * are cast to the expected algorithm type. Any failure to find or call a method is reported as a
 * CipherException.
 */
package ElroTra;

import java.util.List;

class ReflectiveAlgorithmProvider extends CryptoProvider
{
    private String name;
    private Object instance;
    
    /**
     * Finds the public method whose parameter types are exactly the runtime classes of the
     * arguments, so a method declared with a supertype such as Object is not found. A null args
     * array means a method with no parameters.
     */
    private static Object invokeMethod(final Object target, final String methodName, final Object[] args) throws CipherException {
        try {
            Class[] parameterTypes = new Class[0];
            if (args != null) {
                parameterTypes = new Class[args.length];
                for (int i = 0; i < args.length; ++i) {
                    parameterTypes[i] = args[i].getClass();
                }
            }
            return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
        }
        catch (Exception e) {
            throw new CipherException("Could not call method \"" + methodName + "\": method does not exist.");
        }
    }
    
    /**
     * Calls the named method with the algorithm name and adds the kind and name to any failure
     * message.
     */
    private static Object createInstance(final Object provider, final String methodName, final String algorithmName, final String kind) throws CipherException {
        try {
            return invokeMethod(provider, methodName, new Object[] { algorithmName });
        }
        catch (Exception e) {
            throw new CipherException("Could not create instance of " + kind + " \"" + algorithmName + "\": " + ConfigUtils.getMessage(e));
        }
    }
    
    private static Object instantiate(final Class clazz) throws Exception {
        // Requires an accessible no-argument constructor; any exception it raises reaches the
        // caller of this provider's constructor.
        return clazz.newInstance();
    }
    
    public ReflectiveAlgorithmProvider(final String name) throws Exception {
        // The class is resolved and instantiated before the name is stored, so a failed load
        // leaves no provider.
        this.instance = instantiate(Class.forName(name));
        this.name = name;
    }
    
    @Override
    public String getProviderName() {
        return this.name;
    }
    
    @Override
    public List listEntries() throws CipherException {
        return (List)invokeMethod(this.instance, "listEntries", null);
    }
    
    @Override
    public AsymmetricAlgorithm getAsymmetricAlgorithm(final String algorithm) throws CipherException {
        // A result of the wrong type fails the cast with a ClassCastException, outside the
        // CipherException handling.
        return (AsymmetricAlgorithm)createInstance(this.instance, "getAsymmetricAlgorithm", algorithm, "asymmetric algorithm");
    }
    
    @Override
    public HashAlgorithm createHash(final String algorithm) throws CipherException {
        return (HashAlgorithm)createInstance(this.instance, "createHash", algorithm, "hash algorithm");
    }
    
    @Override
    public KeyedHashAlgorithm createKeyedHash(final String algorithm) throws CipherException {
        return (KeyedHashAlgorithm)createInstance(this.instance, "createKeyedHash", algorithm, "keyed hash algorithm");
    }
    
    @Override
    public RandomNumberGenerator getRandomNumberGenerator(final String algorithm) throws CipherException {
        return (RandomNumberGenerator)createInstance(this.instance, "getRandomNumberGenerator", algorithm, "random number generator");
    }
    
    @Override
    public SymmetricAlgorithm createSymmetricAlgorithm(final String algorithm) throws CipherException {
        return (SymmetricAlgorithm)createInstance(this.instance, "createSymmetricAlgorithm", algorithm, "symmetric algorithm");
    }
}
