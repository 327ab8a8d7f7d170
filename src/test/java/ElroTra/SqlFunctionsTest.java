/*
 * Each test starts a fresh DynamoDB stub and a ConnectionServer that serves the shop database
 * against it. Clients connect to the server through a jdbc:mysql URL as user alice. The settings
 * map user.alice to a password and database.shop to a driver connection string. The tests run SQL
 * functions with no table and over table rows, and they check row computations the driver performs
 * after reading items: ordering, grouping, joins and subqueries. The select helper parses one
 * SELECT and evaluates its first item on a map, so function error messages can be checked without
 * the server.
 */
package ElroTra;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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
		// Port 0 is passed to start, and connect reads the actual port back through getPort.
		server = new ConnectionServer(new RemotingHandler(), settings);
		server.start("127.0.0.1", 0);
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
		stub.stop();
	}

	private Connection connect(String database) throws SQLException {
		// An empty database name leaves the URL path as "/", which is how the tableless test
		// connects.
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + server.getPort() + "/" + database + "?sslMode=DISABLED", "alice", "secret");
	}

	// The first item of the statement, evaluated on the row.
	private static Object select(String sql, Map<String, Object> row) throws Exception {
		// The cast assumes the text parses to a SelectStatement. Only the first select item is
		// evaluated, and the row may be null when that item names no columns.
		SelectStatement select = (SelectStatement) new SqlParser(sql, MySqlDialect.getInstance()).parse();
		return ExpressionEvaluator.evaluate(select.getAttributes().get(0), row);
	}

	@Test
	void tablelessSelectThroughTheServer() throws Exception {
		try (Connection connection = connect("");
				Statement statement = connection.createStatement()) {
			ResultSet rs = statement.executeQuery("SELECT REVERSE('abc'), RIGHT('hello',3), RTRIM('ab  '), TRIM('  ab  '), SIGN(-4.5), "
					+ "STR(2.15,10,2), TRUNC(2.37,1), UNICODE('A'), YEAR('2024-05-01'), TO_DAYS('2024-01-01'), TIMEFROMPARTS(10,30,15,5,2), "
					+ "TEXT_ENCODE('é','UTF-8'), IFNULL(NULL,'x') AS i, TRIM(LEADING 'x' FROM 'xxaxx'), TRIM(TRAILING FROM '  a  '), TRIM('x' FROM 'xax'), STR(-12345,3), TRUNC(2.3E0,1), STR(1.6)");
			assertTrue(rs.next());
			// Some worked values: TRUNC(2.37,1) gives "2.3", TO_DAYS('2024-01-01') gives "739251",
			// and TIMEFROMPARTS with fraction 5 at precision 2 gives "10:30:15.05". STR(-12345,3)
			// cannot fit in 3 characters and gives "***", and STR(1.6) with no scale gives "2".
			// Column 12 is null here because it is checked as bytes below.
			String[] expected = { "cba", "llo", "ab", "ab", "-1", "2.15", "2.3", "65", "2024", "739251", "10:30:15.05", null, "x", "axx", "  a", "a", "***", "2.3", "2" };
			for (int i = 0; i < expected.length; i++) {
				if (expected[i] != null)
					assertEquals(expected[i], rs.getString(i + 1), "column " + (i + 1));
			}
			// 'é' encoded in UTF-8 is the two bytes C3 A9.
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
			// day is stored as text, so YEAR and TO_DAYS must parse both a full timestamp and a
			// bare date.
			statement.executeUpdate("INSERT INTO T (Id, s, n, d, day) VALUES ('1', ' ab ', 3, 2.15, '1970-01-02T10:00:00Z')");
			statement.executeUpdate("INSERT INTO T (Id, s, n, d, day) VALUES ('2', '', 0, -1.999, '2024-05-01')");
			// Row 3 has only its key. Every function on s, n, d or day therefore gets a missing
			// value, which yields null for most of them. TIMEFROMPARTS still gives "00:00:00", and
			// IFNULL gives "x".
			statement.executeUpdate("INSERT INTO T (Id) VALUES ('3')");
			ResultSet rs = statement.executeQuery("SELECT Id, REVERSE(s), RIGHT(s, n), RTRIM(s), TRIM(s), SIGN(d), STR(d, 10, 2), TRUNC(d, 1), UNICODE(s), YEAR(day), "
					+ "TO_DAYS(day), TIMEFROMPARTS(n, n, n, n, n), TEXT_ENCODE(s, 'UTF-8'), IFNULL(s, 'x') AS i FROM T");
			String[][] expected = {
					{ "1", " ba ", "ab ", " ab", "ab", "1", "2.15", "2.1", "32", "1970", "719529", "03:03:03.003", " ab ", " ab " },
					{ "2", "", "", "", "", "-1", "-2.00", "-1.9", null, "2024", "739372", "00:00:00", "", "" },
					{ "3", null, null, null, null, null, null, null, null, null, null, "00:00:00", "", "x" } };
			// Rows are keyed by Id because the scan does not fix their order.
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

	// What one DynamoDB request cannot do is computed over the rows the driver reads, as MySQL gives it.
	@Test
	void selectComputedOverTheRows() throws Exception {
		// useServerPrepStmts=true sends the prepared statements below to the server as real
		// prepares rather than client-side text substitution.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + server.getPort() + "/shop?sslMode=DISABLED&useServerPrepStmts=true", "alice", "secret");
				Statement statement = connection.createStatement()) {
			// Orders has a partition key and a numeric sort key, so p1's two orders are separate
			// items ordered by seq.
			statement.execute("EXEC CreateTable TableName='People', PartitionKeyName='id', PartitionKeyType='S', BillingMode='PAY_PER_REQUEST'");
			statement.execute("EXEC CreateTable TableName='Orders', PartitionKeyName='pid', PartitionKeyType='S', SortKeyName='seq', SortKeyType='N', BillingMode='PAY_PER_REQUEST'");
			for (String person : new String[] { "'p1', 'Ann', 30, 'Lima'", "'p2', 'Bob', 9, 'Quito'", "'p3', 'Cid', 41, 'Lima'", "'p4', 'Dan', 25, 'Cusco'" })
				statement.executeUpdate("INSERT INTO People (id, name, age, city) VALUES (" + person + ")");
			for (String order : new String[] { "'p1', 2, 7", "'p1', 1, 5", "'p3', 1, 2" })
				statement.executeUpdate("INSERT INTO Orders (pid, seq, qty) VALUES (" + order + ")");
			String[][] cases = {
					{ "SELECT name FROM People ORDER BY age DESC LIMIT 2", "Cid;Ann" },
					{ "SELECT TOP 1 name FROM People ORDER BY age LIMIT 1 OFFSET 1", "Dan" },
					{ "SELECT DISTINCT city FROM People ORDER BY city", "Cusco;Lima;Quito" },
					{ "SELECT DISTINCT city FROM People ORDER BY city LIMIT 2", "Cusco;Lima" },
					{ "SELECT city, COUNT(*), SUM(age), MIN(age), MAX(age), AVG(age) FROM People GROUP BY city HAVING COUNT(*) > 1", "Lima,2,71,30,41,35.5000" },
					{ "SELECT COUNT(*) FROM People WHERE city = 'Lima'", "2" },
					{ "SELECT COUNT(*) AS n FROM People", "4" },
					{ "SELECT MIN(-age) FROM People", "-41" },
					{ "SELECT name AS who, age + 1, 1 AS one FROM People WHERE id = 'p2'", "Bob,10,1" },
					{ "SELECT 1 + 2", "3" },
					{ "SELECT 1 FROM DUAL", "1" },
					{ "SELECT * FROM (SELECT id FROM People WHERE age > 29) d ORDER BY id", "p1;p3" },
					{ "SELECT id FROM People WHERE id IN (SELECT pid FROM Orders) ORDER BY id", "p1;p3" },
					{ "SELECT id FROM People WHERE name NOT IN (SELECT name FROM People WHERE age > 29) ORDER BY id", "p2;p4" },
					{ "SELECT p.name, o.seq FROM People p JOIN Orders o ON o.pid = p.id ORDER BY p.name, o.seq", "Ann,1;Ann,2;Cid,1" },
					{ "SELECT p.name, o.seq FROM People p LEFT JOIN Orders o ON o.pid = p.id ORDER BY p.name, o.seq", "Ann,1;Ann,2;Bob,null;Cid,1;Dan,null" },
					{ "SELECT name FROM People WHERE age BETWEEN 10 AND 30 ORDER BY name", "Ann;Dan" },
					{ "SELECT name FROM People WHERE age NOT BETWEEN 10 AND 30 ORDER BY name", "Bob;Cid" },
					{ "SELECT city, COUNT(*) FROM People GROUP BY 1 ORDER BY 2 DESC, 1", "Lima,2;Cusco,1;Quito,1" },
					{ "SELECT p.name FROM People p LEFT JOIN Orders o ON o.pid = p.id WHERE o.pid IS NULL ORDER BY p.name", "Bob;Dan" },
					{ "SELECT name FROM People WHERE age > (SELECT AVG(age) FROM People) ORDER BY name", "Ann;Cid" } };
			for (String[] query : cases)
				assertEquals(query[1], rows(statement.executeQuery(query[0])), query[0]);
			ResultSet rs = statement.executeQuery("SELECT name AS who, COUNT(*) AS n FROM People GROUP BY name");
			assertEquals("who", rs.getMetaData().getColumnLabel(1));
			assertEquals("n", statement.executeQuery("SELECT COUNT(*) AS n FROM People").getMetaData().getColumnLabel(1));
			// Only the qty 7 and qty 5 orders, both for p1, exceed 4.
			PreparedStatement prepared = connection.prepareStatement("SELECT pid FROM Orders WHERE qty > ? ORDER BY seq");
			prepared.setInt(1, 4);
			assertEquals("p1;p1", rows(prepared.executeQuery()));
			prepared = connection.prepareStatement("SELECT ?");
			prepared.setString(1, "x");
			assertEquals("x", rows(prepared.executeQuery()));
			// UPPER is rejected with the same message as an unknown name, even though it is an
			// ordinary MySQL function.
			SQLException e = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT UPPER(name) FROM People"));
			assertEquals("The function UPPER is not supported.", e.getMessage());
			e = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT GROUP_CONCAT(name) FROM People"));
			assertEquals("The function GROUP_CONCAT is not supported.", e.getMessage());
		}
	}

	// The rows as "a,b;c,d".
	private static String rows(ResultSet rs) throws SQLException {
		// Columns are joined with "," and rows with ";". A null value is appended as the text
		// "null", which is how the LEFT JOIN cases read.
		StringBuilder rows = new StringBuilder();
		while (rs.next())
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				rows.append(i > 1 ? "," : rows.length() > 0 ? ";" : "").append(rs.getString(i));
		return rows.toString();
	}

	@Test
	void wrongCallsGiveTheFunctionsErrors() throws Exception {
		// Each call is evaluated by the select helper with a null row, so these are the functions'
		// own messages, not errors from the server.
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
		// With an empty row map, a column reference fails with an unknown-column message instead
		// of evaluating to null.
		Exception e = assertThrows(Exception.class, () -> select("SELECT TRIM(x) FROM t", new HashMap<String, Object>()));
		assertEquals("Unknown column 'x'.", e.getMessage());
	}
}
