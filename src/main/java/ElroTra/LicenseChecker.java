package ElroTra;

// Stand-in for the product's licence check: it always refuses. No key passes it.
public class LicenseChecker {
	static String licenseKey;

	public static void check(int feature, Class<?> caller, String productId, boolean trial, int[] result) {
		result[0] = 0;
	}

	public static String getLicenseKey() {
		return licenseKey;
	}
}
