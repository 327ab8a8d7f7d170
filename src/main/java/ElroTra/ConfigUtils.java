package ElroTra;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

// Null-safe string, number and boolean helpers shared by the driver and its engine.
public class ConfigUtils {
	/**
	 * Platform dependent: \r\n on Windows, \n elsewhere.
	 */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// Case-insensitive comparison; two nulls are equal.
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String toUpper(String s) {
		return s == null ? null : s.toUpperCase(Locale.ROOT);
	}

	/**
	 * Locale.ROOT keeps case mapping the same under every default locale, such as Turkish.
	 */
	public static String lowerKey(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}

	public static boolean contains(String s, String sub, boolean ignoreCase) {
		if (s == null || sub == null)
			return false;
		return ignoreCase ? s.toLowerCase(Locale.ROOT).contains(sub.toLowerCase(Locale.ROOT)) : s.contains(sub);
	}

	public static boolean contains(String[] values, String s, boolean ignoreCase) {
		for (String v : values) {
			if (ignoreCase ? equalsIgnoreCase(v, s) : isEqual(v, s))
				return true;
		}
		return false;
	}

	public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		// regionMatches is false when the prefix is longer than s, so no bounds check is needed.
		return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	// Strips a leading prefix (any case) and the '.' after it: ("document.a.b", "document") is "a.b".
	public static String removePrefix(String s, String prefix) {
		if (!startsWith(s, prefix, true))
			return s;
		s = s.substring(prefix.length());
		return s.startsWith(".") ? s.substring(1) : s;
	}

	public static String rtrim(String s) {
		return s == null ? null : s.stripTrailing();
	}

	public static String normalize(String s) {
		return s == null ? null : s.trim();
	}

	public static String[] split(String s, char sep) {
		return split(s, false, String.valueOf(sep));
	}

	public static String[] split(String s, String sep) {
		return split(s, false, sep);
	}

	// Splits on a literal separator, keeping empty parts unless dropEmpty is set.
	public static String[] split(String s, boolean dropEmpty, String sep) {
		// Example: "a,,b," on "," gives "a", "", "b", ""; with dropEmpty it gives "a", "b".
		ArrayList<String> parts = new ArrayList<String>();
		// A null s gives no parts; an empty separator ends the loop at once and yields s whole.
		if (s == null)
			return new String[0];
		int start = 0;
		while (true) {
			int i = sep.length() == 0 ? -1 : s.indexOf(sep, start);
			String part = i < 0 ? s.substring(start) : s.substring(start, i);
			if (!dropEmpty || part.length() > 0)
				parts.add(part);
			if (i < 0)
				break;
			start = i + sep.length();
		}
		return parts.toArray(new String[0]);
	}

	// Puts args[n] in place of each {n}; everything else is kept as written.
	public static String format(String pattern, Object... args) {
		if (pattern == null || args == null)
			return pattern;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			int close = pattern.indexOf('}', i);
			if (pattern.charAt(i) == '{' && close > i + 1 && isInteger(pattern.substring(i + 1, close))) {
				int n = Integer.parseInt(pattern.substring(i + 1, close));
				// An index past the last argument, like {3} with three args, is copied as literal
				// text, as is a brace pair without an integer.
				if (n < args.length) {
					sb.append(args[n]);
					i = close + 1;
					continue;
				}
			}
			sb.append(pattern.charAt(i++));
		}
		return sb.toString();
	}

	// Escapes text for the inside of a JSON string; unicode also escapes every non-ASCII character.
	public static String escapeJson(String s, boolean unicode) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20 || (unicode && c > 0x7e))
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	// JSON text of a value: quoted and escaped when quote is set, else as it is (numbers, booleans).
	public static String encode(String s, boolean quote) {
		return quote ? "\"" + escapeJson(s, false) + "\"" : s;
	}

	// The value of a JSON string token: quotes removed when unquote is set, escapes resolved.
	public static String decode(String s, boolean unquote) {
		if (s == null)
			return null;
		if (unquote)
			s = unquote(s);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash at the very end is kept as it is.
			if (c != '\\' || i + 1 == s.length()) {
				sb.append(c);
				continue;
			}
			c = s.charAt(++i);
			switch (c) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				// Needs four characters after 'u'; otherwise falls through and keeps the 'u'.
				// Non-hex digits throw NumberFormatException.
				if (i + 4 < s.length()) {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
					break;
				}
			// Any other escaped character, such as a quote, a slash or a backslash, stands for
			// itself.
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unquote(String s) {
		// The length check keeps a lone quote from being taken as both ends.
		if (s != null && s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
			return s.substring(1, s.length() - 1);
		return s;
	}

	public static boolean isInteger(String s) {
		if (isEmpty(s))
			return false;
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String formatInt(int n) {
		return String.valueOf(n);
	}

	public static int intOrDefault(String s, int def) {
		// Trims before parsing: " 42 " gives 42; "4.2", blanks and values beyond int range give
		// def.
		return isInteger(s == null ? null : s.trim()) ? Integer.parseInt(s.trim()) : def;
	}

	// "true" or "false" in any case; anything else (empty, "null") gives the default.
	public static boolean parseBoolean(String s, boolean def) {
		s = s == null ? null : s.trim();
		return equalsIgnoreCase(s, "true") || (!equalsIgnoreCase(s, "false") && def);
	}

	public static String booleanToString(boolean b) {
		// parseBoolean reads these back, since it ignores case.
		return b ? "True" : "False";
	}

	public static String asString(Object o) {
		return o == null ? null : o.toString();
	}

	public static String bytesToString(byte[] b, int off, int len) {
		// Malformed UTF-8 bytes are replaced with U+FFFD instead of throwing.
		return new String(b, off, len, StandardCharsets.UTF_8);
	}

	public static byte[] decodeBase64(String s) {
		// Basic decoder: line breaks or other characters outside the alphabet throw
		// IllegalArgumentException.
		return Base64.getDecoder().decode(s);
	}

	public static void sortArray(String[] a) {
		// Stable sort, so names equal but for case keep their input order.
		Arrays.sort(a, String.CASE_INSENSITIVE_ORDER);
	}

	// UseSimpleNames: only letters, digits and '_' are kept; other characters become '_'.
	public static String toSimpleName(String s) {
		// Example: "a.b-c" becomes "a_b_c"; non-ASCII letters are replaced too.
		return s == null ? null : s.replaceAll("[^A-Za-z0-9_]", "_");
	}

	// Copies the values of a row describing a column into the column's properties; overwrite replaces those it has.
	public static void copyRowInfo(ResultBuilder row, ColumnInfo column, boolean overwrite) {
		for (java.util.Map.Entry<String, String> value : row.rowValues().entrySet())
			if (overwrite || column.getProperty(value.getKey()) == null)
				column.setProperty(value.getKey(), value.getValue());
	}

	// The message of an error, or its type when it has none.
	public static String getMessage(Throwable e) {
		if (e == null)
			return "";
		return isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
	}

	public static String getPlatform() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.startsWith("windows"))
			return "Windows";
		// A missing os.name and any other system report Unix.
		return os.startsWith("mac") ? "Mac" : "Unix";
	}

	// Throws unless the text is one whole JSON value (an object, an array, a string, a number...).
	public static void checkJsonStructure(String s) throws ServiceException {
		try {
			ResponseParser parser = new ResponseParser(null);
			// Null text fails here too and is wrapped like any parse error, with the cause kept.
			parser.handleCharacters(s.toCharArray(), 0, s.length());
			parser.close();
		} catch (Exception e) {
			throw new ServiceException(new ErrorMessage.Builder().code(327685).message("{0}", getMessage(e)).build(), e);
		}
	}
}
