/*
 * Holds one error's code, severity, source, text and named string properties. Errors are filled in
 * through the nested Builder and are only read afterwards. An error left unset has code 0, source
 * DATA_SOURCE and an empty message.
 */
package ElroTra;

import java.util.Hashtable;

// An error's number, source and text, with any named properties (such as "exception.code").
public class ErrorMessage {
	private int code;
	private int severity;
	private ErrorSource source = ErrorSource.DATA_SOURCE;
	private String message = "";
	/**
	 * This is a Hashtable, so property() with a null name or a null value throws
	 * NullPointerException. getProperty returns null for a name that was never set.
	 */
	private Hashtable<String, String> properties = new Hashtable<String, String>();

	public int getCode() {
		return code;
	}

	public ErrorSource getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public static class Builder {
		/**
		 * Each builder fills a single instance, and build() hands back that same object, so
		 * builder calls made after build() still change it.
		 */
		private final ErrorMessage error = new ErrorMessage();

		public Builder code(int code) {
			error.code = code;
			return this;
		}

		public Builder severity(int severity) {
			error.severity = severity;
			return this;
		}

		public Builder source(ErrorSource source) {
			error.source = source;
			return this;
		}

		// The text is translated first, then {n} is replaced by args[n].
		public Builder message(MessageTranslator translator, String message, Object... args) {
			return message(translator.translate(MessageBundles.ERROR_BUNDLE, message), args);
		}

		public Builder message(String message, Object... args) {
			error.message = ConfigUtils.format(message, args);
			return this;
		}

		public Builder property(String name, String value) {
			error.properties.put(name, value);
			return this;
		}

		public ErrorMessage build() {
			return error;
		}
	}
}
