/*
 * Holds one shared, replaceable default crypto provider and the static ways to choose it: a FIPS
 * flag, a numeric hint, a provider instance, or a class name handed to
 * ReflectiveAlgorithmProvider. Subclasses supply algorithm factories and a list of entries, and
 * isAllowed checks a name against that list. Callers get the current choice through getProvider.
 */
package ElroTra;

import java.util.List;

abstract class CryptoProvider {

  /** Where the JDK lacks an algorithm, BouncyCastle's JCA provider has it. */
  static final java.security.Provider BOUNCY_CASTLE = new org.bouncycastle.jce.provider.BouncyCastleProvider();

  /**
   * This is shared by all callers, and getProvider returns whatever was set last.
   */
  static private CryptoProvider defaultProvider = new DefaultCryptoProvider();

  static public void useFipsProvider(boolean isFips) {
    // true maps to hint 2, the FIPS provider; false maps to hint 1, which falls into the default
    // branch of createProvider.
    setProvider(createProvider(isFips ? 2 : 1));
  }

  static public boolean isFipsEnabled() {
    return defaultProvider instanceof FipsCryptoProvider;
  }

  /**
   * Only a CryptoProvider or a String changes the default; null or any other type leaves it as it
   * is.
   */
  static public void setProvider(Object provider) {
    if (provider instanceof CryptoProvider) {
      defaultProvider = (CryptoProvider) provider;
    } else if (provider instanceof String) {
      String className = (String) provider;

      // An empty name, or the fixed default name compared without case, restores a new
      // DefaultCryptoProvider.
      if (className == null || className.length() == 0 ||
        TextHelper.equalsIgnoreCase(className,
          "Acme Default Crypto Provider")) {
        defaultProvider = new DefaultCryptoProvider();
      } else {
        try {

          // Any other string is taken as a class name. If construction throws, the old default
          // stays and the error is rethrown as ParseException code 202.
          defaultProvider = new ReflectiveAlgorithmProvider(
              className);
        } catch (Exception e) {
          throw new ParseException(e, 202, "Could not set " +
            "default crypto provider: " + ConfigUtils.getMessage(e));
        }
      }
    }
  }


  static public CryptoProvider getProvider() {
    return defaultProvider;
  }

  //-------------------------------------------------------------------------
  // Hooks for getting an algorithm for the current provider.
  //-------------------------------------------------------------------------

  /** Creates a provider: 2 selects the FIPS provider, 3 the alternative
   * provider, any other value the default provider.
   */
  static public CryptoProvider createProvider(int hint) {
    if (2 == hint) {

      return new FipsCryptoProvider();

    } else if (3 == hint) {
      return new AlternativeCryptoProvider();

    } else {
      return new DefaultCryptoProvider();
    }
  }


  public abstract String getProviderName();

  public abstract List listEntries() throws CipherException;

  /**
   * Returns on the first entry that matches, so duplicates in the list cost nothing extra.
   */
  private boolean containsMatch(List list, String name) {

    for (int i = 0; i < list.size(); i++) {
      if (RandomBytes.matches(name, (String) list.get(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean isAllowed(String name) {
      try {
        // Any failure gives false, including a listing error or an entry that is not a String.
        return containsMatch(listEntries(), name);
      } catch (Exception cipherException) {
        return false;
      }
  }

  public abstract AsymmetricAlgorithm getAsymmetricAlgorithm(String name) throws CipherException;

  public abstract HashAlgorithm createHash(String name) throws CipherException;

  public abstract KeyedHashAlgorithm createKeyedHash(String name) throws CipherException;

  public abstract RandomNumberGenerator getRandomNumberGenerator(String name) throws CipherException;

  public abstract SymmetricAlgorithm createSymmetricAlgorithm(String name) throws CipherException;
}
