package ElroTra;

/**
 * Takes the body of a response as it arrives (HttpExecutor feeds it).
 */
public interface JsonInputHandler {
	public void handleCharacters(char[] chars, int offset, int length) throws Exception;
	public void close() throws Exception;
}
