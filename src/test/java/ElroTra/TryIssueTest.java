package ElroTra;

import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;
import stubs.dynamodb.DynamoDbStub;

// THROWAWAY: not committed
class TryIssueTest {
	@Test
	void run() throws Exception {
		DynamoDbStub stub = DynamoDbStub.start(0);
		Properties settings = new Properties();
		settings.setProperty("user.alice", "secret");
		settings.setProperty("database.shop", "URL=http://127.0.0.1:" + stub.port() + ";AWSAccessKey=AKIDEXAMPLE;AWSSecretKey=secret;AWSRegion=OREGON" + System.getProperty("extra", ""));
		ConnectionServer server = new ConnectionServer(new RemotingHandler(), settings);
		server.start("127.0.0.1", 0);
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + server.getPort() + "/shop?sslMode=DISABLED" + System.getProperty("jdbcextra", ""), "alice", "secret");
				Statement s = c.createStatement()) {
			for (String sql : new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/work/try/sql.txt"))).split("\n")) {
				if (sql.isBlank() || sql.startsWith("#")) continue;
				System.out.println(">>> " + sql);
				try {
					if (sql.startsWith("?")) {
						String[] parts = sql.substring(1).split("\\|");
						PreparedStatement ps = c.prepareStatement(parts[0]);
						for (int i = 1; i < parts.length; i++) ps.setObject(i, parts[i].matches("-?\\d+") ? (Object) Integer.valueOf(parts[i]) : parts[i]);
						if (ps.execute()) print(ps.getResultSet()); else System.out.println("count " + ps.getUpdateCount());
					} else if (s.execute(sql)) print(s.getResultSet()); else System.out.println("count " + s.getUpdateCount());
				} catch (Exception e) {
					System.out.println("ERROR " + e);
				}
			}
			if (System.getProperty("hold") != null) { java.nio.file.Files.writeString(java.nio.file.Paths.get("/work/try/port"), "" + server.getPort()); Thread.sleep(Long.parseLong(System.getProperty("hold")) * 1000); }
		} finally {
			server.stop();
			stub.stop();
		}
	}

	static void print(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		StringBuilder h = new StringBuilder("cols:");
		for (int i = 1; i <= md.getColumnCount(); i++) h.append(" [").append(md.getColumnLabel(i)).append("]");
		System.out.println(h);
		while (rs.next()) {
			StringBuilder b = new StringBuilder("  ");
			for (int i = 1; i <= md.getColumnCount(); i++) b.append(rs.getString(i)).append(" | ");
			System.out.println(b);
		}
	}
}
