package ElroTra;

// Ids of the message bundles a MessageTranslator is asked for.
public class MessageBundles {
	public static final String ERROR_BUNDLE = "errors";
}
