package ElroTra;

// Receives the SQL of each statement the logging mode logs instead of running.
interface StatementListener {
	void onStatement(String sql);
}
