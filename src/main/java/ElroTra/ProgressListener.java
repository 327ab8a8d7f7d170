/*
 * A callback interface receiving an event with a limit and detail text, and a byte count with a
 * timeout.
 */
package ElroTra;

public interface ProgressListener {
	void onEvent(int limit, String detail);

	void onCount(long bytes, int timeout);
}
