package ElroTra;

/**
 * Runs one kind of statement against DynamoDB, giving its rows and output
 * through the request context.
 */
public interface StatementHandler {
	public void execute(SessionContext session, ExecuteRequest request, RequestContext context) throws DriverException;
}
