package ElroTra;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.dynamodb.DynamoDbStub;

class SqlFunctionsTest {
	private DynamoDbStub stub;
	private ConnectionServer server;

	@BeforeEach
	void start() throws Exception {
		stub = DynamoDbStub.start(0);
		Properties settings = new Properties();
		settings.setProperty("user.alice", "secret");
		settings.setProperty("database.shop", "URL=http://127.0.0.1:" + stub.port() + ";AWSAccessKey=AKIDEXAMPLE;AWSSecretKey=secret;AWSRegion=OREGON");
		server = new ConnectionServer(new RemotingHandler(), settings);
		server.start("127.0.0.1", 0);
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
		stub.stop();
	}

	private Connection connect(String database) throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + server.getPort() + "/" + database + "?sslMode=DISABLED", "alice", "secret");
	}

	// The first item of the statement, evaluated on the row.
	private static Object select(String sql, Map<String, Object> row) throws Exception {
		SelectStatement select = (SelectStatement) new SqlParser(sql, MySqlDialect.getInstance()).parse();
		return ExpressionEvaluator.evaluate(select.getAttributes().get(0), row);
	}

	@Test
	void tablelessSelectThroughTheServer() throws Exception {
		try (Connection connection = connect("");
				Statement statement = connection.createStatement()) {
			ResultSet rs = statement.executeQuery("SELECT REVERSE('abc'), RIGHT('hello',3), RTRIM('ab  '), TRIM('  ab  '), SIGN(-4.5), "
					+ "STR(2.15,10,2), TRUNC(2.37,1), UNICODE('A'), YEAR('2024-05-01'), TO_DAYS('2024-01-01'), TIMEFROMPARTS(10,30,15,5,2), "
					+ "TEXT_ENCODE('é','UTF-8'), IFNULL(NULL,'x') AS i, TRIM(LEADING 'x' FROM 'xxaxx'), TRIM(TRAILING FROM '  a  '), TRIM('x' FROM 'xax'), STR(-12345,3), TRUNC(2.3E0,1)");
			assertTrue(rs.next());
			String[] expected = { "cba", "llo", "ab", "ab", "-1", "2.15", "2.3", "65", "2024", "739251", "10:30:15.05", null, "x", "axx", "  a", "a", "***", "2.3" };
			for (int i = 0; i < expected.length; i++) {
				if (expected[i] != null)
					assertEquals(expected[i], rs.getString(i + 1), "column " + (i + 1));
			}
			assertArrayEquals(new byte[] { (byte) 0xC3, (byte) 0xA9 }, rs.getBytes(12));
			assertEquals("i", rs.getMetaData().getColumnLabel(13));
			SQLException e = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT REVERSE('a', 'b')"));
			assertEquals("The function REVERSE takes 1 to 1 arguments, not 2.", e.getMessage());
		}
	}

	@Test
	void functionsOverTheRowsOfATable() throws Exception {
		try (Connection connection = connect("shop");
				Statement statement = connection.createStatement()) {
			statement.execute("EXEC CreateTable TableName='T', PartitionKeyName='Id', PartitionKeyType='S', BillingMode='PAY_PER_REQUEST'");
			statement.executeUpdate("INSERT INTO T (Id, s, n, d, day) VALUES ('1', ' ab ', 3, 2.15, '1970-01-02T10:00:00Z')");
			statement.executeUpdate("INSERT INTO T (Id, s, n, d, day) VALUES ('2', '', 0, -1.999, '2024-05-01')");
			statement.executeUpdate("INSERT INTO T (Id) VALUES ('3')");
			ResultSet rs = statement.executeQuery("SELECT Id, REVERSE(s), RIGHT(s, n), RTRIM(s), TRIM(s), SIGN(d), STR(d, 10, 2), TRUNC(d, 1), UNICODE(s), YEAR(day), "
					+ "TO_DAYS(day), TIMEFROMPARTS(n, n, n, n, n), TEXT_ENCODE(s, 'UTF-8'), IFNULL(s, 'x') AS i FROM T");
			String[][] expected = {
					{ "1", " ba ", "ab ", " ab", "ab", "1", "2.15", "2.1", "32", "1970", "719529", "03:03:03.003", " ab ", " ab " },
					{ "2", "", "", "", "", "-1", "-2.00", "-1.9", null, "2024", "739372", "00:00:00", "", "" },
					{ "3", null, null, null, null, null, null, null, null, null, null, "00:00:00", "", "x" } };
			Map<String, String[]> byId = new HashMap<String, String[]>();
			while (rs.next()) {
				String[] row = new String[expected[0].length];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getString(i + 1);
				byId.put(row[0], row);
			}
			for (String[] row : expected)
				assertArrayEquals(row, byId.get(row[0]), row[0]);
			assertEquals("i", rs.getMetaData().getColumnLabel(14));
		}
	}

	@Test
	void wrongCallsGiveTheFunctionsErrors() throws Exception {
		String[][] calls = {
				{ "REVERSE('a', 'b')", "The function REVERSE takes 1 to 1 arguments, not 2." },
				{ "STR()", "The function STR takes 1 to 3 arguments, not 0." },
				{ "TEXT_ENCODE(1, 'UTF-8')", "TEXT_ENCODE requires a String as the first input." },
				{ "TEXT_ENCODE('a', 8)", "TEXT_ENCODE requires a Charset name as the second input." },
				{ "TRUNC(TRUE)", "The parameter is not a numeric." },
				{ "STR('x')", "You must provide a number to convert." },
				{ "STR(1, -1)", "You must specify a positive number for the length." },
				{ "RIGHT('a', -1)", "You must provide a positive number for the characters to count." },
				{ "TIMEFROMPARTS(24, 0, 0, 0, 0)", "Value of hour does not fall into the valid range." },
				{ "TIMEFROMPARTS('h', 0, 0, 0, 0)", "Hour is not a valid value." },
				{ "TO_DAYS('1500-01-01')", "The parameter '1500-01-01' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TO_DAYS function is not reliable." },
				{ "NOSUCH(1)", "The function NOSUCH is not supported." } };
		for (String[] call : calls) {
			Exception e = assertThrows(Exception.class, () -> select("SELECT " + call[0], null), call[0]);
			assertEquals(call[1], e.getMessage(), call[0]);
		}
		Exception e = assertThrows(Exception.class, () -> select("SELECT TRIM(x) FROM t", new HashMap<String, Object>()));
		assertEquals("Unknown column 'x'.", e.getMessage());
	}
}
