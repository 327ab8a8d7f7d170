package ElroTra;

// A database of the catalog: a name and the driver's connection string (null for the built-in ones).
class Database {
	private final String name;
	private final String connectionString;

	Database(String name, String connectionString) {
		this.name = name;
		this.connectionString = connectionString;
	}

	public String getName() {
		return name;
	}

	public String getConnectionString() {
		return connectionString;
	}
}
