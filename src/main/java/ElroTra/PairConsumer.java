package ElroTra;

/**
 * Takes each row JsonStreamHandler has read, instead of its row writer.
 */
public interface PairConsumer {
	public void consume(PairBuffer row) throws DataException;
}
