package ElroTra;

public class LicenseUtils {
	// Formats a key for display: upper case, in groups of four.
	public static String normalize(String key) {
		if (key == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : key.toCharArray()) {
			if (!Character.isLetterOrDigit(c))
				continue;
			if (sb.length() > 0 && sb.length() % 5 == 4)
				sb.append('-');
			sb.append(Character.toUpperCase(c));
		}
		return sb.toString();
	}
}
