package ElroTra;

/**
 * The key under which metadata of one table is cached.
 */
public class CacheKeys {
	public static String of(String catalog, String schema, String table) {
		return (catalog + "." + schema + "." + table).toLowerCase();
	}
}
