/*
 * Wraps a Database handle that is set once at construction.
 */
package ElroTra;

class DatabaseEntry {
	private final Database handle;

	DatabaseEntry(Database handle) {
		this.handle = handle;
	}

	public Database getHandle() {
		return handle;
	}
}
