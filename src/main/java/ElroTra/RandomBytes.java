package ElroTra;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import javax.crypto.spec.DESKeySpec;

/** Random bytes, the DES weak key tests and algorithm name matching. */
class RandomBytes {
	private static final SecureRandom random = new SecureRandom();

	/** The four weak DES keys (FIPS 74); the others DESKeySpec.isWeak knows are semi-weak. */
	private static final long[] WEAK_KEYS = { 0x0101010101010101L, 0xFEFEFEFEFEFEFEFEL,
		0xE0E0E0E0F1F1F1F1L, 0x1F1F1F1F0E0E0E0EL };

	static byte[] generate(int count) {
		byte[] data = new byte[count];
		random.nextBytes(data);
		return data;
	}

	static void fill(byte[] data, int offset, int count) {
		byte[] bytes = generate(count);
		System.arraycopy(bytes, 0, data, offset, count);
	}

	static boolean isWeakKey(byte[] key, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++)
			value = (value << 8) | (key[offset + i] & 0xFF);
		for (int i = 0; i < WEAK_KEYS.length; i++)
			if (WEAK_KEYS[i] == value)
				return true;
		return false;
	}

	static boolean isSemiWeak(byte[] key, int offset) {
		try {
			return DESKeySpec.isWeak(key, offset) && !isWeakKey(key, offset);
		} catch (InvalidKeyException e) {
			return false;
		}
	}

	/** True when the name is the entry, ignoring case, or the entry ends in "*" and the name starts with the rest. */
	static boolean matches(String name, String entry) {
		if (entry.endsWith("*"))
			return name.toLowerCase().startsWith(entry.substring(0, entry.length() - 1).toLowerCase());
		return entry.equalsIgnoreCase(name);
	}
}
