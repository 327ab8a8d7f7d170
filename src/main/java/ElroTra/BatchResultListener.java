package ElroTra;

import java.util.Hashtable;

/**
 * Takes the result of each row a batch has written.
 */
public interface BatchResultListener {
	void onResult(Hashtable result) throws StatementException;
}
