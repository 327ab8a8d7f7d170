/*
 * Performs ElGamal public-key encryption with BigInteger arithmetic. initialize loads the prime,
 * generator and keys from unsigned big-endian byte arrays. encrypt pads a message into one value
 * below the prime and returns the pair (g^k mod p, m·y^k mod p), and decrypt reverses this with
 * the private key and strips the padding. Key material lives in instance fields, so initialize
 * must run first; decryption also needs the private key.
 */
package ElroTra;

import java.math.BigInteger;

public class ElGamalCipher extends CryptoCodec
{
	private BigInteger prime = null;
	private BigInteger generator = null;
	private BigInteger publicKeyValue = null;
	private BigInteger privateKeyValue = null;

	public ElGamalCipher()
	{
		// Accepted key sizes run from 512 to 4096 bits in steps of 64. The default of 1024 holds
		// until initialize sets keySize from the prime's bit length.
		legalKeySizes = new KeySizeRange[1];
		legalKeySizes[0] = new KeySizeRange(512, 4096, 64);
		keySize = 1024;
		algorithm = "ElGamal";
	}

	@Override
	public byte[] decrypt(byte[][] rgb)
	throws CipherException
	{
		return decryptBlock(rgb);
	}

	@Override
	public byte[][] encrypt(byte[] rgb)
	throws CipherException
	{
		return encryptBlock(rgb);
	}

	@Override
	public void initialize(CipherParams params)
	throws CipherException
	{
		BigInteger prime = null;
		// new BigInteger(1, …) reads the bytes as an unsigned magnitude. The intValue test rejects
		// a prime whose low 32 bits are zero, and the assignment inside the condition keeps the
		// parsed value for the body.
		if (params.prime != null
			&& (prime = new BigInteger(1, params.prime)).intValue() != 0
			&& params.generator != null && params.publicKey != null)
		{
			keySize = prime.bitLength();
			this.prime = prime;
			generator = new BigInteger(1, params.generator);
			if (params.publicKey != null)
			{
				publicKeyValue = new BigInteger(1, params.publicKey);
			}
			if (params.privateKey != null)
			{
				privateKeyValue = new BigInteger(1, params.privateKey);
			}
		}
		else
		{
			throw new CipherException("Specified ElGamal parameters are invalid.");
		}
	}

	private byte[] decryptBlock(byte[][] rgb)
	throws CipherException
	{
		if (rgb == null)
		{
			throw new IllegalArgumentException("rgb");
		}
		else if (rgb.length != 2)
		{
			throw new CipherException("Invalid ElGamal data.");
		}
		else if (generator == null)
		{
			throw new CipherException("ElGamal parameters not set.");
		}
		else if (privateKeyValue == null)
		{
			throw new CipherException("Cannot decrypt without a private key.");
		}

		// Gives the prime's length rounded up to whole bytes; for example, a 1024-bit prime gives
		// (1024+7)/8 = 128.
		int bytes = (prime.bitLength() + 7) / 8;
		BigInteger r = new BigInteger(1, rgb[0]);
		BigInteger cipher_text = new BigInteger(1, rgb[1]);
		// Computes r^(p-1-x)·c mod p, which equals c·r^(-x) by Fermat's little theorem and so
		// removes the y^k mask applied in encryptBlock.
		byte[] plain_text =
		r.modPow(prime.subtract(BigInteger.ONE).subtract(privateKeyValue), prime)
			.multiply(cipher_text)
			.mod(prime).toByteArray();

		// toByteArray drops the leading zero byte written by encryptBlock, so the recovered block
		// starts at the 0x02 marker.
		if (plain_text.length > bytes)
		{
			throw new CipherException("Invalid cipher text length.");
		}
		else if (plain_text[0] != 2)
		{
			throw new CipherException("Invalid cipher text. " +
				"The data may not have been encrypted with the public key " +
				"corresponding to the specified private key data.");
		}

		// Scans the padding after the marker up to the 0 separator. Fewer than 8 padding bytes (i
		// < 9) is rejected, and reaching the end means no separator was found.
		int i = 1;
		while (i < plain_text.length && plain_text[i] != 0)
		{
			i++;
		}
		if (i < 9)
		{
			throw new CipherException("Inadequate amount of padding in encrypted message.");
		}
		else if (i == plain_text.length)
		{
			throw new CipherException("No delimiter between padding and encrypted data found.");
		}

		byte[] message = new byte[plain_text.length - i - 1];
		System.arraycopy(plain_text, i + 1, message, 0, message.length);
		return message;
	}

	public byte[][] encryptBlock(byte[] rgb)
	throws CipherException
	{
		if (rgb == null)
		{
			throw new IllegalArgumentException("rgb");
		}
		else if (generator == null)
		{
			throw new CipherException("ElGamal parameters not set.");
		}

		int bytes = (prime.bitLength() + 7) / 8;
		// Leaves room for the 0x00 0x02 header, at least 8 padding bytes and the 0x00 separator,
		// so a 128-byte block carries at most 117 message bytes.
		if (rgb.length > bytes - 11)
		{
			throw new CipherException("Message too long.");
		}

		// The block layout is [0, 2, nonzero padding, 0, message]. text[0] stays zero, so the
		// value is below the prime.
		int i = 2;
		byte[] text = new byte[bytes];
		text[1] = 2;

		// Random padding bytes; zero bytes are replaced below.
		RandomBytes.fill(text, 2, bytes - rgb.length - 3);
		// Any zero in the padding becomes 1 so that decryptBlock cannot mistake it for the
		// separator. For example, with 128 bytes and a 100-byte message, padding fills indices 2
		// to 26, index 27 stays 0 and the message fills 28 to 127.
		while (i < bytes - rgb.length - 1)
		{
			if (text[i++] == 0)
			{
				text[i - 1] = 1;
			}
		}

		System.arraycopy(rgb, 0, text, bytes - rgb.length, rgb.length);
		BigInteger m = new BigInteger(1, text);
		// k is drawn from (keySize-1)/8 random bytes, for example 127 bytes for a 1024-bit key,
		// and is drawn again once if it exceeds p-1.
		BigInteger k = new BigInteger(1, RandomBytes.generate((keySize - 1) / 8));
		if (k.compareTo(prime.subtract(BigInteger.ONE)) > 0)
		{
			k = new BigInteger(1, RandomBytes.generate((keySize - 1) / 8));
		}

		byte[][] chunk = new byte[2][];
		chunk[0] = generator.modPow(k, prime).toByteArray();
		chunk[1] = m.multiply(publicKeyValue.modPow(k, prime)).mod(prime).toByteArray();
		return chunk;
	}
}
