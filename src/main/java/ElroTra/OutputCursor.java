package ElroTra;

/**
 * Output that a connection sends: prepared, then written to the connection.
 */
abstract class OutputCursor {
	protected ClientConnection connection;

	public OutputCursor(ClientConnection connection) {
		this.connection = connection;
	}

	/**
	 * Converts the data and writes it to the connection's output.
	 */
	public abstract void prepare() throws RuntimeException;

	/**
	 * @return the length of the output, -1 if not known before prepare
	 */
	public abstract long getLength();
}
