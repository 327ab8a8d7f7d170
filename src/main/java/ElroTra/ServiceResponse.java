package ElroTra;

/**
 * One record of a JSON response, handed to a ResponseHandler.
 */
public class ServiceResponse {
	private final ResponseNode root;

	public ServiceResponse(ResponseNode root) {
		this.root = root;
	}

	public ResponseNode getRoot() {
		return root;
	}
}
