package ElroTra;

public interface RowProcessor {
	void process(StatementContext statement, ExecuteRequest query) throws Exception;
	
	void processWith(StatementContext statement, ExecuteRequest query, QueryGraph graph) throws Exception;

	void finish() throws Exception;

	int[] takeErrors() throws Exception;

	int indexOf(int index);

	Exception errorAt(int index);

	int count();
}
