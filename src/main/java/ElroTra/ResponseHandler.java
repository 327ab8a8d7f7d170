package ElroTra;

/** 
 A callback for handling response data.
 */
public interface ResponseHandler {
	/**
	 * Receives each parsed response; implementations may fail it with ServiceException.
	 */
	public void handle(ServiceResponse response) throws ServiceException;
}
