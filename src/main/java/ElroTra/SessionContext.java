package ElroTra;

import java.util.Map;

/**
 * A session as statements use it: typed property reads, the user, the
 * table metadata (cached), and the running of a statement by the
 * StatementHandler that serves it.
 */
public class SessionContext extends Session {
	public SessionContext(Map<String, String> properties) {
		super(properties);
	}

	public String getProperty(String name) {
		return getString(name);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		return ConfigUtils.parseBoolean(getString(name), defaultValue);
	}

	public int getInt(String name, int defaultValue) {
		return ConfigUtils.intOrDefault(getString(name), defaultValue);
	}

	public String getUser() {
		return getString("User");
	}

	public String getPassword() {
		return getString("Password");
	}
}
