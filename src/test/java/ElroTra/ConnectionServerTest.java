package ElroTra;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectionServerTest {
	private ConnectionServer server;

	@BeforeEach
	void start() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("user.alice", "secret");
		settings.setProperty("database.shop", "URL=http://127.0.0.1:1;AccessKey=a;SecretKey=b");
		server = new ConnectionServer(new RemotingHandler(), settings);
		server.start("127.0.0.1", 0);
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
	}

	private Connection connect(String database, String password) throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + server.getPort() + "/" + database + "?sslMode=DISABLED", "alice", password);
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
}
