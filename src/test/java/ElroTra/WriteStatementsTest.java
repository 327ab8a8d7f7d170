package ElroTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.dynamodb.DynamoDbStub;

// INSERT, UPDATE and DELETE through the driver's session against the DynamoDB stand-in: PartiQL
// BatchExecuteStatement by default, BatchWriteItem with UseBatchWriteItemOperation=true.
class WriteStatementsTest {
	static DynamoDbStub stub;
	static SessionContext session;
	static SessionContext batchWrite;

	@BeforeAll
	static void start() throws Exception {
		stub = DynamoDbStub.start(0);
		String url = "URL=http://127.0.0.1:" + stub.port() + ";AWSAccessKey=AKIDEXAMPLE;AWSSecretKey=secret;";
		session = new SessionContext(ConnectionStringParser.parse(url + "MaxThreads=2"));
		batchWrite = new SessionContext(ConnectionStringParser.parse(url + "UseBatchWriteItemOperation=true"));
		for (String table : new String[] { "People", "Pets" })
			session.execute(ExecuteRequest.parse("EXEC CreateTable TableName='" + table + "', PartitionKeyName='Id', PartitionKeyType='S', BillingMode='PAY_PER_REQUEST'"));
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	static long run(SessionContext on, String sql) {
		return on.execute(ExecuteRequest.parse(sql)).getResponse().getAffectedRows();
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
		assertEquals(1, run(session, "INSERT INTO People (Id, Name, Age) VALUES ('p0', 'Ann Lee', 41)"));
		assertTrue(item("People", "p0").contains("\"Name\":{\"S\":\"AnnLee\"}"), item("People", "p0"));
		assertTrue(item("People", "p0").contains("\"Age\":{\"N\":\"41\"}"), item("People", "p0"));
		StringBuilder sql = new StringBuilder("INSERT INTO People (Id, Name) VALUES ");
		for (int i = 1; i <= 60; i++)
			sql.append(i > 1 ? ", " : "").append("('r").append(i).append("', 'row number ").append(i).append("')");
		assertEquals(60, run(session, sql.toString()));
		for (int i : new int[] { 1, 25, 26, 50, 51, 60 })
			assertTrue(item("People", "r" + i).contains("\"rownumber" + i + "\""), "r" + i);
	}

	@Test
	void updatesAndDeletesByKey() throws Exception {
		run(session, "INSERT INTO People (Id, Name, City) VALUES ('u1', 'Bo Ek', 'Oslo')");
		assertEquals(1, run(session, "UPDATE People SET City = 'Bergen' WHERE Id = 'u1'"));
		assertTrue(item("People", "u1").contains("\"City\":{\"S\":\"Bergen\"}"), item("People", "u1"));
		assertTrue(item("People", "u1").contains("\"Name\":{\"S\":\"BoEk\"}"), item("People", "u1"));
		assertEquals(1, run(session, "DELETE FROM People WHERE Id = 'u1'"));
		assertEquals("{}", item("People", "u1"));
	}

	// A row DynamoDB refuses: its error reaches the caller, and the other rows are written.
	@Test
	void reportsTheFailingRowsError() throws Exception {
		run(session, "INSERT INTO People (Id, Name) VALUES ('e1', 'first one')");
		DriverException error = assertThrows(DriverException.class,
				() -> run(session, "INSERT INTO People (Id, Name) VALUES ('e2', 'new one'), ('e1', 'again one')"));
		assertTrue(error.getMessage().contains("Duplicate primary key"), error.getMessage());
		assertTrue(item("People", "e2").contains("newone"));
		assertTrue(item("People", "e1").contains("firstone"));
	}

	// A literal {"CdataJson": value} is written as the value: a map or a list.
	@Test
	void writesJsonLiteralsAsMapsAndLists() throws Exception {
		run(session, "INSERT INTO People (Id, Address, Tags) VALUES ('j1', '{\"CdataJson\":{\"city\":\"Oslo\",\"zip\":150}}', '{\"CdataJson\":[\"a\",\"b\"]}')");
		String item = item("People", "j1");
		assertTrue(item.contains("\"Address\":{\"M\":{\"city\":{\"S\":\"Oslo\"},\"zip\":{\"N\":\"150\"}}}"), item);
		assertTrue(item.contains("\"Tags\":{\"L\":[{\"S\":\"a\"},{\"S\":\"b\"}]}"), item);
	}

	// UseBatchWriteItemOperation=true: each row is checked with GetItem, then written with BatchWriteItem.
	@Test
	void batchWriteItemChecksEachKey() throws Exception {
		assertEquals(1, run(batchWrite, "INSERT INTO Pets (Id, Kind, Name) VALUES ('w1', 'cat one', 'Tom Cat')"));
		assertTrue(item("Pets", "w1").contains("\"Kind\":{\"S\":\"catone\"}"), item("Pets", "w1"));
		DriverException duplicate = assertThrows(DriverException.class,
				() -> run(batchWrite, "INSERT INTO Pets (Id, Kind) VALUES ('w1', 'dog one')"));
		assertTrue(duplicate.getMessage().contains("Duplicate primary key"), duplicate.getMessage());
		DriverException missing = assertThrows(DriverException.class,
				() -> run(batchWrite, "UPDATE Pets SET Kind = 'dog one' WHERE Id = 'w9'"));
		assertTrue(missing.getMessage().contains("ItemDoesNotExist"), missing.getMessage());
		assertEquals("{}", item("Pets", "w9"));
		assertEquals(1, run(batchWrite, "UPDATE Pets SET Kind = 'cat two' WHERE Id = 'w1'"));
		assertTrue(item("Pets", "w1").contains("\"Kind\":{\"S\":\"cattwo\"}"), item("Pets", "w1"));
		assertTrue(item("Pets", "w1").contains("\"Name\":{\"S\":\"TomCat\"}"), item("Pets", "w1"));
		assertEquals(1, run(batchWrite, "DELETE FROM Pets WHERE Id = 'w1'"));
		assertEquals("{}", item("Pets", "w1"));
	}
}
