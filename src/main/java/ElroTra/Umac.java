/*
 * computeHash opens AES once with the 16-byte key; that cipher derives every subkey through kdf,
 * then drives uhash for the hash value and pdf for the pad. Only the first TAG_LENGTH bytes are
 * XORed with the pad. uhash runs TAG_LENGTH / 4 = 2 rounds, each of them NH (l1Hash), then, for
 * inputs over 1024 bytes, the polynomial layer (l2Hash), then l3Hash, and each round contributes 4
 * bytes.
 */
package ElroTra;

import java.math.BigInteger;
import java.util.Arrays;
import javax.crypto.Cipher;

/**
 * UMAC-64 of RFC 4418, which neither the JDK nor BouncyCastle has: the UHASH of the message
 * (NH, then the polynomial and inner-product layers) XOR a pad that AES makes from the nonce.
 * The key is 16 bytes; the nonce (1 to 16 bytes) is 8 zero bytes unless set.
 */
class Umac extends KeyedHashAlgorithm {
	private static final int TAG_LENGTH = 8;
	private static final BigInteger P36 = BigInteger.ONE.shiftLeft(36).subtract(BigInteger.valueOf(5));
	private static final BigInteger P64 = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.valueOf(59));
	private static final BigInteger P128 = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.valueOf(159));
	private static final BigInteger MAX64 = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE.shiftLeft(32));
	private static final BigInteger MAX128 = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE.shiftLeft(96));

	private byte[] nonce = new byte[8];

	public Umac() {
		super("UMAC");
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	@Override
	public byte[] computeHash(byte[] data) throws CipherException {
		// ECB without padding makes each encipher call one 16-byte block, and doFinal resets the
		// cipher, so one instance serves every kdf call.
		Cipher aes = SymmetricAlgorithm.open("AES/ECB/NoPadding", "AES", Cipher.ENCRYPT_MODE, key, null);
		byte[] tag = uhash(aes, data);
		byte[] pad = pdf(aes);
		for (int i = 0; i < TAG_LENGTH; i++)
			tag[i] ^= pad[i];
		return tag;
	}

	private static byte[] kdf(Cipher aes, int index, int length) throws CipherException {
		// Output is built in whole 16-byte blocks and then cut: a length of 24 encrypts two blocks
		// (32 bytes) and keeps 24. Each block carries the index in byte 7 and the counter, from 1,
		// in bytes 14 and 15.
		byte[] result = new byte[(length + 15) / 16 * 16];
		for (int i = 1; i * 16 <= result.length; i++) {
			byte[] block = new byte[16];
			block[7] = (byte) index;
			block[15] = (byte) i;
			block[14] = (byte) (i >> 8);
			System.arraycopy(encipher(aes, block), 0, result, (i - 1) * 16, 16);
		}
		return Arrays.copyOf(result, length);
	}

	private static byte[] encipher(Cipher aes, byte[] block) throws CipherException {
		try {
			return aes.doFinal(block);
		} catch (Exception e) {
			// Any failure of the cipher comes out as a CipherException that carries only the
			// exception's text.
			throw new CipherException(e.toString());
		}
	}

	private byte[] pdf(Cipher aes) throws CipherException {
		// With an 8-byte tag the index is the low bit of the last nonce byte, and the XOR clears
		// that bit, so nonces ending 0x04 and 0x05 encrypt the same block; 0x05 takes bytes 8 to
		// 15 of it.
		int index = (nonce[nonce.length - 1] & 0xFF) % (16 / TAG_LENGTH);
		byte[] block = Arrays.copyOf(nonce, 16);
		block[nonce.length - 1] ^= (byte) index;
		byte[] t = encipher(SymmetricAlgorithm.open("AES/ECB/NoPadding", "AES", Cipher.ENCRYPT_MODE, kdf(aes, 0, 16), null), block);
		return Arrays.copyOfRange(t, index * TAG_LENGTH, (index + 1) * TAG_LENGTH);
	}

	private static byte[] uhash(Cipher aes, byte[] m) throws CipherException {
		int iters = TAG_LENGTH / 4;
		// Each round reads a 1024-byte window of the NH key that starts 16 bytes further on, so
		// two rounds need 1040 bytes.
		byte[] l1Key = kdf(aes, 1, 1024 + (iters - 1) * 16);
		byte[] l2Key = kdf(aes, 2, iters * 24);
		byte[] l3Key1 = kdf(aes, 3, iters * 64);
		byte[] l3Key2 = kdf(aes, 4, iters * 4);
		byte[] y = new byte[iters * 4];
		for (int i = 0; i < iters; i++) {
			byte[] a = l1Hash(Arrays.copyOfRange(l1Key, i * 16, i * 16 + 1024), m);
			// Up to 1024 bytes, NH gives one 8-byte value, which is only left-padded to 16 bytes
			// for the last layer.
			byte[] b = m.length <= 1024 ? toBytes(new BigInteger(1, a), 16) : l2Hash(Arrays.copyOfRange(l2Key, i * 24, i * 24 + 24), a);
			// The 36-bit result is cut to 32 bits by the cast, XORed with a key word and stored
			// big-endian.
			int c = l3Hash(Arrays.copyOfRange(l3Key1, i * 64, i * 64 + 64), b)
				^ (int) word(l3Key2, i * 4, false);
			for (int j = 0; j < 4; j++)
				y[i * 4 + j] = (byte) (c >>> (24 - 8 * j));
		}
		return y;
	}

	/** A 32-bit word at the offset: big-endian, or little-endian (ENDIAN-SWAP). */
	private static long word(byte[] data, int offset, boolean little) {
		long value = 0;
		for (int i = 0; i < 4; i++)
			value |= (long) (data[offset + i] & 0xFF) << (little ? 8 * i : 24 - 8 * i);
		return value;
	}

	private static byte[] l1Hash(byte[] k, byte[] m) {
		// Even an empty message makes one chunk. Each chunk is zero-padded to a multiple of 32
		// bytes, at least 32: a 40-byte message gives a 64-byte chunk, and 320 (its length in
		// bits) is added to the sum.
		int chunks = Math.max((m.length + 1023) / 1024, 1);
		byte[] y = new byte[chunks * 8];
		for (int i = 0; i < chunks; i++) {
			int length = Math.min(1024, m.length - i * 1024);
			byte[] chunk = Arrays.copyOfRange(m, i * 1024, i * 1024 + Math.max((length + 31) / 32 * 32, 32));
			long nh = 0;
			// Each 32-byte step pairs word j+n with word j+n+4. The key is added to each word
			// modulo 2^32 by the mask, and the products pile up in a long, which wraps modulo
			// 2^64.
			for (int j = 0; j < chunk.length / 4; j += 8)
				for (int n = 0; n < 4; n++)
					nh += ((word(chunk, (j + n) * 4, true) + word(k, (j + n) * 4, false)) & 0xFFFFFFFFL)
						* ((word(chunk, (j + n + 4) * 4, true) + word(k, (j + n + 4) * 4, false)) & 0xFFFFFFFFL);
			nh += length * 8L;
			for (int n = 0; n < 8; n++)
				y[i * 8 + n] = (byte) (nh >>> (56 - 8 * n));
		}
		return y;
	}

	private static byte[] l2Hash(byte[] k, byte[] m) {
		// The masks clear the top 7 bits of every 32-bit word of both keys.
		BigInteger k64 = new BigInteger(1, Arrays.copyOf(k, 8)).and(new BigInteger("01FFFFFF01FFFFFF", 16));
		BigInteger k128 = new BigInteger(1, Arrays.copyOfRange(k, 8, 24)).and(new BigInteger("01FFFFFF01FFFFFF01FFFFFF01FFFFFF", 16));
		// Up to 131072 bytes of NH output, only the 64-bit polynomial runs. Past that, its result
		// becomes the first 16-byte word of the 128-bit polynomial, which goes on over the rest,
		// padded with 0x80 and zeros to a multiple of 16: an 8-byte rest gets 0x80 at index 8 in
		// 16 bytes.
		if (m.length <= 131072)
			return toBytes(poly(8, MAX64, P64, k64, BigInteger.ONE, m), 16);
		BigInteger y = poly(8, MAX64, P64, k64, BigInteger.ONE, Arrays.copyOf(m, 131072));
		byte[] rest = Arrays.copyOf(Arrays.copyOfRange(m, 131072, m.length), ((m.length - 131072) / 16 + 1) * 16);
		rest[m.length - 131072] = (byte) 0x80;
		return toBytes(poly(16, MAX128, P128, k128, poly(16, MAX128, P128, k128, BigInteger.ONE, toBytes(y, 16)), rest), 16);
	}

	/** POLY of RFC 4418, continuing from y. */
	private static BigInteger poly(int wordBytes, BigInteger maxWord, BigInteger p, BigInteger k, BigInteger y, byte[] m) {
		// A word at or above maxWord is fed as the marker p-1 followed by the word minus offset
		// (2^(8*wordBytes) - p). Bytes after the last whole word are never read.
		BigInteger offset = BigInteger.ONE.shiftLeft(wordBytes * 8).subtract(p);
		BigInteger marker = p.subtract(BigInteger.ONE);
		for (int i = 0; i + wordBytes <= m.length; i += wordBytes) {
			BigInteger w = new BigInteger(1, Arrays.copyOfRange(m, i, i + wordBytes));
			if (w.compareTo(maxWord) >= 0) {
				y = k.multiply(y).add(marker).mod(p);
				y = k.multiply(y).add(w.subtract(offset)).mod(p);
			} else {
				y = k.multiply(y).add(w).mod(p);
			}
		}
		return y;
	}

	private static int l3Hash(byte[] k, byte[] m) {
		BigInteger y = BigInteger.ZERO;
		for (int i = 0; i < 8; i++) {
			// The 16 input bytes are read as eight big-endian 16-bit words, each multiplied by an
			// 8-byte key word reduced mod P36, and the sum is reduced mod P36 at the end.
			BigInteger mi = BigInteger.valueOf(((m[2 * i] & 0xFF) << 8) | (m[2 * i + 1] & 0xFF));
			y = y.add(mi.multiply(new BigInteger(1, Arrays.copyOfRange(k, 8 * i, 8 * i + 8)).mod(P36)));
		}
		return (int) y.mod(P36).longValue();
	}

	private static byte[] toBytes(BigInteger value, int length) {
		// toByteArray may give an extra sign byte or fewer bytes than length, so the low bytes are
		// copied right-aligned: 1 with length 16 gives fifteen zero bytes and then 0x01.
		byte[] raw = value.toByteArray();
		byte[] result = new byte[length];
		int n = Math.min(raw.length, length);
		System.arraycopy(raw, raw.length - n, result, length - n, n);
		return result;
	}
}
