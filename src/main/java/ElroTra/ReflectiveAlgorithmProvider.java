package ElroTra;

import java.util.List;

class ReflectiveAlgorithmProvider extends CryptoProvider
{
    private String name;
    private Object instance;
    
    private static Object invokeMethod(final Object obj, final String s, final Object[] array) throws CipherException {
        try {
            Class[] array2 = new Class[0];
            if (array != null) {
                array2 = new Class[array.length];
                for (int i = 0; i < array.length; ++i) {
                    array2[i] = array[i].getClass();
                }
            }
            return obj.getClass().getMethod(s, array2).invoke(obj, array);
        }
        catch (Exception obj2) {
            throw new CipherException("Could not call method \"" + s + "\": method does not exist.");
        }
    }
    
    private static Object createInstance(final Object o, final String s, final String s2, final String str) throws CipherException {
        try {
            return invokeMethod(o, s, new Object[] { s2 });
        }
        catch (Exception obj) {
            throw new CipherException("Could not create instance of " + str + " \"" + s2 + "\": " + ConfigUtils.getMessage(obj));
        }
    }
    
    private static Object instantiate(final Class clazz) throws Exception {
        return clazz.newInstance();
    }
    
    public ReflectiveAlgorithmProvider(final String name) throws Exception {
        this.name = "";
        this.instance = null;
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
    public AsymmetricAlgorithm getAsymmetricAlgorithm(final String s) throws CipherException {
        return (AsymmetricAlgorithm)createInstance(this.instance, "getAsymmetricAlgorithm", s, "asymmetric algorithm");
    }
    
    @Override
    public HashAlgorithm createHash(final String s) throws CipherException {
        return (HashAlgorithm)createInstance(this.instance, "createHash", s, "hash algorithm");
    }
    
    @Override
    public KeyedHashAlgorithm createKeyedHash(final String s) throws CipherException {
        return (KeyedHashAlgorithm)createInstance(this.instance, "createKeyedHash", s, "keyed hash algorithm");
    }
    
    @Override
    public RandomNumberGenerator getRandomNumberGenerator(final String s) throws CipherException {
        return (RandomNumberGenerator)createInstance(this.instance, "getRandomNumberGenerator", s, "random number generator");
    }
    
    @Override
    public SymmetricAlgorithm createSymmetricAlgorithm(final String s) throws CipherException {
        return (SymmetricAlgorithm)createInstance(this.instance, "createSymmetricAlgorithm", s, "symmetric algorithm");
    }
}
