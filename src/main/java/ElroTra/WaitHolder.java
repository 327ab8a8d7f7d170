package ElroTra;

/**
 * Keeps a scheduled task's Waiter in the StateStore for the following pages.
 */
public class WaitHolder {
	public final Waiter waiter;

	public WaitHolder(Waiter waiter) {
		this.waiter = waiter;
	}
}
