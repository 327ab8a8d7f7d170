package ElroTra;

// What a statement executor returns: a Cursor, or an empty stream when nothing was run.
interface ResultStream {
	void close() throws RuntimeException;
}
