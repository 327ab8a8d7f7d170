/*
 * Contract for running a request over rows: open with or without a parameter list, run, look up
 * errors and indexes by position, count, and close.
 */
package ElroTra;

public interface RowProcessor {
	void open(RequestContext context, ExecuteRequest query) throws Exception;
	
	void openWithParameters(RequestContext context, ExecuteRequest query, ParameterList parameters) throws Exception;

	void run() throws Exception;

	int[] takeErrors() throws Exception;

	int indexOf(int index);

	Exception getError(int index);

	int count();

	void close() throws Exception;
}
