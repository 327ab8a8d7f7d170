package ElroTra;

// Looks up the localized text of a message; returns the default when it has none.
public interface MessageTranslator {
	/**
	 * defaultMessage is also the result when no text is found, so it must read well on its own.
	 */
	String translate(String messageId, String defaultMessage);
}
