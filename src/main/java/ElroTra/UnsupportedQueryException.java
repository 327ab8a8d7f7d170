/*
 * An unchecked exception that carries only a message.
 */
package ElroTra;

public class UnsupportedQueryException extends RuntimeException {
	public UnsupportedQueryException(String message) {
		super(message);
	}
}
