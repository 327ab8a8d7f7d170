package ElroTra;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionServerTest {
	private ConnectionServer server;

	private final Properties settings = new Properties();

	@BeforeEach
	void settings() {
		settings.setProperty("user.alice", "secret");
		settings.setProperty("database.shop", "URL=http://127.0.0.1:1;AccessKey=a;SecretKey=b");
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
	}

	private Connection connect(String database, String password) throws Exception {
		return connect(database, password, "sslMode=DISABLED");
	}

	private Connection connect(String database, String password, String options) throws Exception {
		if (server == null) {
			server = new ConnectionServer(new RemotingHandler(), settings);
			server.start("127.0.0.1", 0);
		}
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + server.getPort() + "/" + database + "?" + options, "alice", password);
	}

	private static String value(Statement statement, String sql) throws SQLException {
		try (ResultSet rs = statement.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void login() throws Exception {
		try (Connection connection = connect("shop", "secret"); Statement statement = connection.createStatement()) {
			ResultSet rs = statement.executeQuery("SELECT DATABASE(), @@version");
			assertTrue(rs.next());
			assertEquals("shop", rs.getString(1));
		}
		SQLException denied = assertThrows(SQLException.class, () -> connect("shop", "wrong"));
		assertEquals(1045, denied.getErrorCode());
		SQLException unknown = assertThrows(SQLException.class, () -> connect("nowhere", "secret"));
		assertEquals(1049, unknown.getErrorCode());
	}

	@Test
	void serverStatements() throws Exception {
		try (Connection connection = connect("", "secret"); Statement statement = connection.createStatement()) {
			assertEquals("8.0.36-Examplesoft", value(statement, "SELECT @@version"));
			assertNull(value(statement, "SELECT DATABASE()"));
			statement.execute("USE shop");
			assertEquals("shop", value(statement, "SELECT DATABASE()"));
			assertEquals(1049, assertThrows(SQLException.class, () -> statement.execute("USE nowhere")).getErrorCode());
			statement.execute("SET NAMES latin1");
			statement.execute("SET @@session.wait_timeout = 60");
			assertEquals("latin1", value(statement, "SELECT @@character_set_client"));
			try (ResultSet rs = statement.executeQuery("SHOW VARIABLES LIKE 'wait%'")) {
				assertTrue(rs.next());
				assertEquals("60", rs.getString("Value"));
			}
			assertEquals(1, statement.executeUpdate("CREATE DATABASE orders"));
			assertEquals(1007, assertThrows(SQLException.class, () -> statement.execute("CREATE DATABASE orders")).getErrorCode());
			assertEquals("orders", value(statement, "SHOW DATABASES LIKE 'ord%'"));
			statement.execute("DROP DATABASE orders");
			assertNull(value(statement, "SHOW DATABASES LIKE 'ord%'"));
			assertEquals(1008, assertThrows(SQLException.class, () -> statement.execute("DROP DATABASE orders")).getErrorCode());
			statement.execute("CREATE USER 'bob'@'%' IDENTIFIED BY 'pw'");
			statement.execute("GRANT SELECT ON shop.* TO 'bob'@'%'");
			statement.execute("REVOKE SELECT ON shop.* FROM 'bob'@'%'");
			statement.execute("BEGIN");
			statement.execute("COMMIT");
			statement.execute("ROLLBACK");
			try (Connection bob = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + server.getPort() + "/shop?sslMode=DISABLED", "bob", "pw")) {
				assertTrue(bob.isValid(2));
			}
			statement.execute("DROP USER 'bob'@'%'");
			assertEquals(1133, assertThrows(SQLException.class, () -> statement.execute("GRANT SELECT ON shop.* TO 'bob'@'%'")).getErrorCode());
		}
	}

	@Test
	void tls(@TempDir Path dir) throws Exception {
		Path store = dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA", "-alias", "server",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		settings.setProperty("keyStore", store.toString());
		settings.setProperty("keyStorePassword", "changeit");
		try (Connection connection = connect("shop", "secret", "sslMode=REQUIRED"); Statement statement = connection.createStatement()) {
			assertEquals("shop", value(statement, "SELECT DATABASE()"));
		}
	}
}
