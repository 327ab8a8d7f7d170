/*
 * Case-insensitive equality in which two nulls are equal and null never equals text.
 */
package ElroTra;

/** Small text helpers. */
class TextHelper {
	static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
