package ElroTra;

/** An algorithm could not be created or its work failed. */
class CipherException extends Exception {
	public CipherException(String message) {
		super(message);
	}
}
