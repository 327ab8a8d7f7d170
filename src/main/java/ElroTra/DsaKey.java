/*
 * Holds DSA domain parameters and key values and turns them into JCA key objects. configureKeys
 * must be called once the fields are filled; it sets publicKey and privateKey through a KeyFactory
 * from the given provider.
 */
package ElroTra;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

class DsaKey extends KeyData
{
   //Constructors

   public DsaKey()
   {
      keyType = 2;
   }

   //Members

   public BigInteger privateValue = null;
   public BigInteger prime = null;
   public BigInteger subprime = null;
   public BigInteger generator = null;
   public BigInteger publicValue = null;

   //Implementation

   public void configureKeys(String provider)
   {
      // All three domain parameters are required, and at least one of the two key values.
      if (prime == null || subprime == null || generator == null)
         throw new ParseException(280,
                 "DSA key data is missing one or more parameters.");
      if (publicValue == null && privateValue == null)
         throw new ParseException(280,
                 "DSA key data contained no public or private values.");

      // When only a private value is given, the public one is derived as generator^private mod
      // prime. For example, prime 23, generator 4 and private 3 give 64 mod 23 = 18.
      if (publicValue == null)
         publicValue = generator.modPow(privateValue, prime);

      try
      {
         KeyFactory kfact = getKeyFactory("DSA", provider);
         if (publicValue != null)
            publicKey = kfact.generatePublic(new DSAPublicKeySpec(
                    publicValue, prime, subprime, generator));
         if (privateValue != null)
            privateKey = kfact.generatePrivate(new DSAPrivateKeySpec(
                    privateValue, prime, subprime, generator));
      }
      catch (Exception e)
      {
         // Any failure from the factory or the key specs is reported as this one ParseException.
         throw new ParseException(280,
                 "Could not validate DSA key data.");
      }
   }

   //Overrides

   @Override
   public int getKeySize()
   {
      // Key size is the bit length of the prime, or 0 while no prime is set.
      return (prime != null) ? prime.bitLength() : 0;
   }
}
