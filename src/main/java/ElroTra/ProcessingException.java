package ElroTra;

/**
 * An error while converting text or content.
 */
class ProcessingException extends Exception {
    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
