package ElroTra;

/**
 * Follows the path of the attribute JsonStreamHandler is reading: names and
 * list indexes as they are entered and left, and each value found, with its
 * full path and its type marker (DynamoTypeParser's codes).
 */
public interface PathListener {
	/**
	 * A push and its pop bracket what is read under that name or index; a valueFound between them
	 * lies under it.
	 */
	public void keyPushed(String name);

	public void indexPushed(int index);

	public void indexPopped(int index);

	public void keyPopped(String name);

	public void valueFound(String path, String value, int marker);
}
