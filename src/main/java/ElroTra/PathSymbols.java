package ElroTra;

/**
 * Symbols with a special meaning in paths.
 */
public class PathSymbols {

	/**
	 * The segment that stands for every child
	 */
	public static final String WILDCARD = "*";
}
