package ElroTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.dynamodb.DynamoDbStub;

// INSERT, UPDATE and DELETE sent by a MySQL client through the server to the DynamoDB stand-in: PartiQL
// BatchExecuteStatement by default (database shop), BatchWriteItem with UseBatchWriteItemOperation=true (bulk).
class WriteStatementsTest {
	static DynamoDbStub stub;
	static ConnectionServer server;
	static Connection connection;
	static Connection batchWrite;

	@BeforeAll
	static void start() throws Exception {
		stub = DynamoDbStub.start(0);
		String url = "URL=http://127.0.0.1:" + stub.port() + ";AWSAccessKey=AKIDEXAMPLE;AWSSecretKey=secret;";
		Properties settings = new Properties();
		settings.setProperty("user.alice", "secret");
		settings.setProperty("database.shop", url + "MaxThreads=2");
		settings.setProperty("database.bulk", url + "UseBatchWriteItemOperation=true");
		server = new ConnectionServer(new RemotingHandler(), settings);
		server.start("127.0.0.1", 0);
		connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + server.getPort() + "/shop?sslMode=DISABLED", "alice", "secret");
		batchWrite = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + server.getPort() + "/bulk?sslMode=DISABLED", "alice", "secret");
		for (String table : new String[] { "People", "Pets" })
			connection.createStatement().execute("EXEC CreateTable TableName='" + table + "', PartitionKeyName='Id', PartitionKeyType='S', BillingMode='PAY_PER_REQUEST'");
	}

	@AfterAll
	static void stop() throws Exception {
		connection.close();
		batchWrite.close();
		server.stop();
		stub.stop();
	}

	// The rows the statement changed, as the server's OK packet gives them.
	static int run(Connection on, String sql) throws SQLException {
		try (Statement statement = on.createStatement()) {
			return statement.executeUpdate(sql);
		}
	}

	// The item as the stand-in's GetItem gives it ("" when there is none).
	static String item(String table, String id) throws Exception {
		HttpResponse<String> answer = HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + stub.port() + "/"))
				.header("x-amz-target", "DynamoDB_20120810.GetItem")
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"TableName\":\"" + table + "\",\"Key\":{\"Id\":{\"S\":\"" + id + "\"}}}")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, answer.statusCode(), answer.body());
		return answer.body().replace(" ", "");
	}

	@Test
	void insertsOneRowAndManyInBatches() throws Exception {
		assertEquals(1, run(connection, "INSERT INTO People (Id, Name, Age) VALUES ('p0', 'Ann Lee', 41)"));
		assertTrue(item("People", "p0").contains("\"Name\":{\"S\":\"AnnLee\"}"), item("People", "p0"));
		assertTrue(item("People", "p0").contains("\"Age\":{\"N\":\"41\"}"), item("People", "p0"));
		StringBuilder sql = new StringBuilder("INSERT INTO People (Id, Name) VALUES ");
		for (int i = 1; i <= 60; i++)
			sql.append(i > 1 ? ", " : "").append("('r").append(i).append("', 'row number ").append(i).append("')");
		assertEquals(60, run(connection, sql.toString()));
		for (int i : new int[] { 1, 25, 26, 50, 51, 60 })
			assertTrue(item("People", "r" + i).contains("\"rownumber" + i + "\""), "r" + i);
	}

	// Checked with SELECT through the server.
	@Test
	void updatesAndDeletesByKey() throws Exception {
		run(connection, "INSERT INTO People (Id, Name, City) VALUES ('u1', 'Bo Ek', 'Oslo')");
		assertEquals(1, run(connection, "UPDATE People SET City = 'Bergen' WHERE Id = 'u1'"));
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT Name, City FROM People WHERE Id = 'u1'")) {
			assertTrue(rs.next());
			assertEquals("Bo Ek", rs.getString("Name"));
			assertEquals("Bergen", rs.getString("City"));
		}
		assertEquals(1, run(connection, "DELETE FROM People WHERE Id = 'u1'"));
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT * FROM People WHERE Id = 'u1'")) {
			assertFalse(rs.next());
		}
	}

	// Only the key goes into the row: a condition on another column stays a condition of the UPDATE.
	@Test
	void updateKeepsItsOtherConditions() throws Exception {
		run(connection, "INSERT INTO People (Id, Name, Age) VALUES ('c1', 'Cy Ek', 41)");
		SQLException failed = assertThrows(SQLException.class, () -> run(connection, "UPDATE People SET Name = 'Q' WHERE Id = 'c1' AND Age = 1"));
		assertTrue(failed.getMessage().contains("conditional request failed"), failed.getMessage());
		assertTrue(item("People", "c1").contains("\"Name\":{\"S\":\"CyEk\"},\"Age\":{\"N\":\"41\"}"), item("People", "c1"));
		assertEquals(1, run(connection, "UPDATE People SET Name = 'Q' WHERE Id = 'c1' AND Age = 41"));
		assertTrue(item("People", "c1").contains("\"Name\":{\"S\":\"Q\"},\"Age\":{\"N\":\"41\"}"), item("People", "c1"));
	}

	// A WHERE without the whole key changes nothing: the driver refuses one that gives no key column = value,
	// DynamoDB one that lacks the sort key.
	@Test
	void refusesAWhereWithoutTheWholeKey() throws Exception {
		run(connection, "INSERT INTO People (Id, Name, Age) VALUES ('k1', 'Kim Ek', 50)");
		SQLException noKey = assertThrows(SQLException.class, () -> run(connection, "UPDATE People SET Name = 'X' WHERE Age > 1"));
		assertTrue(noKey.getMessage().contains("must give the key as column = value conditions"), noKey.getMessage());
		assertTrue(item("People", "k1").contains("KimEk"), item("People", "k1"));
		connection.createStatement().execute("EXEC CreateTable TableName='Lines', PartitionKeyName='Id', PartitionKeyType='S', SortKeyName='No', SortKeyType='N', BillingMode='PAY_PER_REQUEST'");
		run(connection, "INSERT INTO Lines (Id, No) VALUES ('k1', 1)");
		SQLException noSortKey = assertThrows(SQLException.class, () -> run(connection, "DELETE FROM Lines WHERE Id = 'k1'"));
		assertTrue(noSortKey.getMessage().contains("mandatory equality on all key attributes"), noSortKey.getMessage());
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT * FROM Lines WHERE Id = 'k1'")) {
			assertTrue(rs.next());
		}
	}

	// A row DynamoDB refuses: its error reaches the caller, and the other rows are written.
	@Test
	void reportsTheFailingRowsError() throws Exception {
		run(connection, "INSERT INTO People (Id, Name) VALUES ('e1', 'first one')");
		SQLException error = assertThrows(SQLException.class,
				() -> run(connection, "INSERT INTO People (Id, Name) VALUES ('e2', 'new one'), ('e1', 'again one')"));
		assertTrue(error.getMessage().contains("Duplicate primary key"), error.getMessage());
		assertTrue(item("People", "e2").contains("newone"));
		assertTrue(item("People", "e1").contains("firstone"));
	}

	// A literal {"CdataJson": value} is written as the value: a map or a list.
	@Test
	void writesJsonLiteralsAsMapsAndLists() throws Exception {
		run(connection, "INSERT INTO People (Id, Address, Tags) VALUES ('j1', '{\"CdataJson\":{\"city\":\"Oslo\",\"zip\":150}}', '{\"CdataJson\":[\"a\",\"b\"]}')");
		String item = item("People", "j1");
		assertTrue(item.contains("\"Address\":{\"M\":{\"city\":{\"S\":\"Oslo\"},\"zip\":{\"N\":\"150\"}}}"), item);
		assertTrue(item.contains("\"Tags\":{\"L\":[{\"S\":\"a\"},{\"S\":\"b\"}]}"), item);
	}

	// UseBatchWriteItemOperation=true: each row is checked with GetItem, then written with BatchWriteItem.
	@Test
	void batchWriteItemChecksEachKey() throws Exception {
		assertEquals(1, run(batchWrite, "INSERT INTO Pets (Id, Kind, Name) VALUES ('w1', 'cat one', 'Tom Cat')"));
		assertTrue(item("Pets", "w1").contains("\"Kind\":{\"S\":\"catone\"}"), item("Pets", "w1"));
		SQLException duplicate = assertThrows(SQLException.class,
				() -> run(batchWrite, "INSERT INTO Pets (Id, Kind) VALUES ('w1', 'dog one'), ('w5', 'dog two')"));
		assertTrue(duplicate.getMessage().contains("Duplicate primary key"), duplicate.getMessage());
		assertTrue(item("Pets", "w5").contains("\"Kind\":{\"S\":\"dogtwo\"}"), item("Pets", "w5"));
		SQLException missing = assertThrows(SQLException.class,
				() -> run(batchWrite, "UPDATE Pets SET Kind = 'dog one' WHERE Id = 'w9'"));
		assertTrue(missing.getMessage().contains("ItemDoesNotExist"), missing.getMessage());
		assertEquals("{}", item("Pets", "w9"));
		assertEquals(1, run(batchWrite, "UPDATE Pets SET Kind = 'cat two' WHERE Id = 'w1'"));
		assertTrue(item("Pets", "w1").contains("\"Kind\":{\"S\":\"cattwo\"}"), item("Pets", "w1"));
		assertTrue(item("Pets", "w1").contains("\"Name\":{\"S\":\"TomCat\"}"), item("Pets", "w1"));
		assertEquals(1, run(batchWrite, "DELETE FROM Pets WHERE Id = 'w1'"));
		assertEquals("{}", item("Pets", "w1"));
	}

	// A column the session's metadata lacks is typed by the literal written.
	@Test
	void batchWriteItemTypesNewColumnsByTheirLiteral() throws Exception {
		assertEquals(1, run(batchWrite, "INSERT INTO Pets (Id, Price, Make, Tame) VALUES ('t1', 1000, 'Fiat', TRUE)"));
		assertTrue(item("Pets", "t1").contains("\"Price\":{\"N\":\"1000\"},\"Make\":{\"S\":\"Fiat\"},\"Tame\":{\"BOOL\":true}"), item("Pets", "t1"));
	}
}
