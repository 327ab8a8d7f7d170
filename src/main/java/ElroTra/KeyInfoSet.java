package ElroTra;

/**
 * The key columns found for one table, as kept by MetadataCache.
 */
public class KeyInfoSet {
	private final KeyInfo[] keys;

	public KeyInfoSet(KeyInfo[] keys) {
		this.keys = keys;
	}

	public KeyInfo[] toArray() {
		return keys.clone();
	}
}
