/*
 * Keeps the server's users and databases in two lists that every lookup and change reaches through
 * synchronized methods, so connections can share one catalog. The lists are filled from the
 * settings at construction and changed afterwards only by the add and drop methods.
 */
package ElroTra;

import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

// The users (user.NAME=password) and databases (database.NAME=the driver's connection string) of the
// settings, with INFORMATION_SCHEMA and mysql built in. CREATE/DROP DATABASE and USER change it while serving.
class ServerCatalog {
	private final Vector<UserAccount> users = new Vector<UserAccount>();
	private final Vector<DatabaseEntry> databases = new Vector<DatabaseEntry>();

	ServerCatalog(Properties settings) {
		// The built-in databases go in first, so they lead getDatabaseNames(), and find() returns
		// them before any settings entry of the same name.
		databases.add(new DatabaseEntry(new Database("information_schema", null)));
		databases.add(new DatabaseEntry(new Database("mysql", null)));
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("user."))
				users.add(new UserAccount(name.substring(5), settings.getProperty(name)));
			else if (name.startsWith("database."))
				databases.add(new DatabaseEntry(new Database(name.substring(9), settings.getProperty(name))));
		}
	}

	public synchronized UserAccount findUser(String name) {
		for (UserAccount user : users)
			if (user.getName().equals(name))
				return user;
		return null;
	}

	/**
	 * Database names match ignoring case, while user names in findUser must match exactly.
	 */
	public synchronized DatabaseEntry find(String name) {
		for (DatabaseEntry entry : databases)
			if (entry.getHandle().getName().equalsIgnoreCase(name))
				return entry;
		return null;
	}

	public Database getDatabase(String name) {
		DatabaseEntry entry = find(name);
		return entry != null ? entry.getHandle() : null;
	}

	public synchronized String[] getDatabaseNames() {
		String[] names = new String[databases.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = databases.get(i).getHandle().getName();
		return names;
	}

	// A new database, on the driver's default connection properties.
	synchronized boolean addDatabase(String name) {
		if (find(name) != null)
			return false;
		databases.add(new DatabaseEntry(new Database(name, "")));
		return true;
	}

	synchronized boolean dropDatabase(String name) {
		// When the name is unknown, find() gives null, and removing null from the list returns
		// false.
		return databases.remove(find(name));
	}

	synchronized boolean addUser(String name, String password) {
		if (findUser(name) != null)
			return false;
		// A null password is stored as an empty one.
		users.add(new UserAccount(name, password != null ? password : ""));
		return true;
	}

	synchronized boolean dropUser(String name) {
		return users.remove(findUser(name));
	}

	public String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}
}
