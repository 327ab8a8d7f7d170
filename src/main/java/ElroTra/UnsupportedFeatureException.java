package ElroTra;

/**
 * A statement uses a feature the driver does not support.
 */
public class UnsupportedFeatureException extends Exception {

	public UnsupportedFeatureException(String message) {
		super(message);
	}
}
