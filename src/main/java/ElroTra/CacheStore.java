package ElroTra;

import java.util.Hashtable;

// What the command handlers of all sessions share.
class CacheStore extends Hashtable<String, Object> {
	public CacheStore() {
	}
}
