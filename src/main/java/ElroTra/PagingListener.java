package ElroTra;

/**
 * Takes each row JsonStreamHandler has read, instead of its row writer.
 */
public interface PagingListener {
	public void consume(PairBuffer row) throws DataException;
}
