package ElroTra;

// Carries a checked or coded error through a method that cannot declare it.
public class RuntimeWrappedException extends RuntimeException {
	public RuntimeWrappedException(Throwable cause) {
		super(ConfigUtils.getMessage(cause), cause);
	}
}
