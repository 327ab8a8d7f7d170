/*
 * Checked exception with only a message; QueryText.decode throws it when a command packet's
 * payload is empty.
 */
package ElroTra;

public class QueryDecodeException extends Exception {
	public QueryDecodeException(String message) {
		super(message);
	}
}
