/*
 * Parses MySQL-dialect SQL into statement objects and checks both their accessors and the text
 * toSql prints back. roundTrip also reparses the printed text and requires it to print
 * identically, so every expected string is a stable normal form. The tests cover a SELECT with
 * every clause and deep copying, set operations, INSERT, UPDATE and DELETE, EXEC with named
 * arguments, MySQL account and session statements, and the positions reported for syntax errors.
 */
package ElroTra;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlParserTest {

	private static QueryRequest parse(String sql) throws Exception {
		return new SqlParser(sql, MySqlDialect.getInstance()).parse();
	}

	// Parses, prints, and checks that the printed text parses to the same text again.
	private static String roundTrip(String sql) throws Exception {
		String printed = parse(sql).toSql();
		// A second parse must print the same text. Without this check, printing could drift each
		// time a statement was rebuilt from its own output.
		assertEquals(printed, parse(printed).toSql());
		return printed;
	}

	@Test
	void selectBlockPrintsBackEveryClause() throws Exception {
		String sql = "SELECT DISTINCT TOP 5 a, b x, t.c AS y, COUNT(*), COUNT(DISTINCT d), -e, 1 + 2 * 3 AS z, t.* "
				+ "FROM s.t AS t INNER JOIN u ON t.a = u.a LEFT JOIN (SELECT a FROM v) w ON w.a = t.a, z "
				+ "WHERE a > 1 AND (b < 2 OR c IS NOT NULL) AND d NOT LIKE 'x%' AND e NOT IN (1, 2) AND f BETWEEN 1 AND 3 "
				+ "AND g = ? AND h = @p AND s.t.i IN (SELECT i FROM v) GROUP BY a, b HAVING COUNT(*) > 1 ORDER BY a DESC, b LIMIT 10 OFFSET 5";
		// The printed form normalizes "b x" to "b AS x" and makes precedence explicit as "1 + (2 *
		// 3)". LEFT JOIN becomes LEFT OUTER JOIN, and NOT LIKE becomes NOT (… LIKE …), while NOT
		// IN is printed unchanged.
		assertEquals("SELECT DISTINCT TOP 5 a, b AS x, t.c AS y, COUNT(*), COUNT(DISTINCT d), -e, 1 + (2 * 3) AS z, t.* "
				+ "FROM s.t AS t INNER JOIN u ON t.a = u.a LEFT OUTER JOIN (SELECT a FROM v) AS w ON w.a = t.a, z "
				+ "WHERE a > 1 AND (b < 2 OR c IS NOT NULL) AND NOT (d LIKE 'x%') AND e NOT IN (1, 2) AND f BETWEEN 1 AND 3 "
				+ "AND g = ? AND h = @p AND s.t.i IN (SELECT i FROM v) GROUP BY a, b HAVING COUNT(*) > 1 ORDER BY a DESC, b LIMIT 10 OFFSET 5", roundTrip(sql));

		SelectStatement select = (SelectStatement) parse(sql);
		// The two parameters are the positional ? and the named @p.
		assertEquals(2, select.getParameters().size());
		assertEquals("t", select.getTableName());
		JoinClause join = select.getFromTable().getJoin();
		assertEquals(JoinType.INNER, join.getJoinType());
		// Joins chain to the right: the LEFT join hangs off the right side of the INNER join, and
		// its own right side is the subquery.
		assertEquals(JoinType.LEFT, join.getRight().getJoin().getJoinType());
		assertTrue(join.getRight().getJoin().getRight().isSubquery());

		// a deep copy: changing the copy leaves the original as it was
		String original = select.toSql();
		SelectStatement copy = (SelectStatement) select.clone();
		copy.getFromTable().getJoin().getRight().setAlias("q");
		copy.getGroupBy().clear();
		copy.getAttributes().get(1).setAlias("w");
		// Changes to the copy's alias, GROUP BY list and select item must not reach the original's
		// printed text.
		assertEquals(original, select.toSql());
	}

	@Test
	void caseQuotedKeywordsEmptyGroupingAndSetOperations() throws Exception {
		assertEquals("SELECT a FROM t GROUP BY ()", roundTrip("select a from t group by ()"));
		assertEquals("SELECT CASE WHEN a = 1 THEN 'x' ELSE 'y' END, `select` FROM `from`",
				roundTrip("SELECT CASE WHEN a = 1 THEN 'x' ELSE 'y' END, `select` FROM `from`"));
		// The parenthesized member keeps its own LIMIT 2, while ORDER BY 1 stays outside and
		// applies to the whole UNION ALL.
		QueryRequest union = parse("SELECT a FROM t UNION ALL (SELECT b FROM u LIMIT 2) ORDER BY 1");
		assertEquals("UNION ALL", ((CompoundQuery) union).getOperator());
		assertEquals("SELECT a FROM t UNION ALL (SELECT b FROM u LIMIT 2) ORDER BY 1", roundTrip(union.toSql()));
	}

	@Test
	void insertWithSeveralRows() throws Exception {
		// The doubled quote in 'it''s' is an escaped apostrophe, and it prints back doubled. The
		// values are named after their columns, so value 1 is "b".
		ExecuteRequest insert = ExecuteRequest.parse("INSERT INTO t (a, b) VALUES (1, 'it''s'), (2, NULL)");
		assertEquals(StatementType.INSERT, insert.getType());
		assertEquals("b", insert.getInsert().getValues().get(1).getName());
		assertEquals(2, insert.getInsert().getRows().size());
		assertEquals("INSERT INTO t (a, b) VALUES (1, 'it''s'), (2, NULL)", roundTrip(insert.toString()));
		// One value for two columns is a parse error.
		assertThrows(ParseException.class, () -> ExecuteRequest.parse("INSERT INTO t (a, b) VALUES (1)"));
	}

	@Test
	void updateAndDelete() throws Exception {
		ExecuteRequest update = ExecuteRequest.parse("update t set a = a + 1, b = 'x' where c = 2");
		assertEquals(StatementType.UPDATE, update.getType());
		assertEquals("UPDATE t SET a = a + 1, b = 'x' WHERE c = 2", roundTrip(update.toString()));
		// The statement reports only "t" as its table name, yet prints the db prefix back.
		ExecuteRequest delete = ExecuteRequest.parse("DELETE FROM db.t WHERE a = 1 OR b IS NULL");
		assertEquals("t", delete.getStatement().getTableName());
		assertEquals("DELETE FROM db.t WHERE a = 1 OR b IS NULL", roundTrip(delete.toString()));
	}

	@Test
	void procedureWithNamedArguments() throws Exception {
		// The @ before a named argument is dropped, and EXECUTE prints as EXEC.
		ExecStatement exec = (ExecStatement) parse("EXECUTE CreateTable @TableName = 'T', PartitionKeyName = 'id'");
		assertEquals("CreateTable", exec.getName());
		assertEquals("TableName", exec.getArguments().get(0).getName());
		assertEquals("EXEC CreateTable TableName = 'T', PartitionKeyName = 'id'", roundTrip(exec.toSql()));
	}

	@Test
	void mySqlSystemVariablesAndPosition() throws Exception {
		// A system variable becomes a MYSQL_SYSTEM_VARIABLE call with the name and scope as
		// arguments. @@version has no scope and gets GLOBAL, yet it still prints back without one.
		SelectStatement select = (SelectStatement) parse("SELECT @@SESSION.sql_mode, @@version, POSITION('a' IN b)");
		FunctionCall variable = (FunctionCall) select.getAttributes().get(0);
		assertEquals("MYSQL_SYSTEM_VARIABLE", variable.getName());
		assertEquals("sql_mode", variable.getArguments().get(0).getValue().asString(null));
		assertEquals("SESSION", variable.getArguments().get(1).getValue().asString(null));
		assertEquals("GLOBAL", ((FunctionCall) select.getAttributes().get(1)).getArguments().get(1).getValue().asString(null));
		FunctionCall position = (FunctionCall) select.getAttributes().get(2);
		assertEquals("POSITION", position.getName());
		assertEquals("a", position.getArguments().get(0).getValue().asString(null));
		assertEquals("b", ((AttributeOperand) position.getArguments().get(1)).getName());
		assertEquals("SELECT @@SESSION.sql_mode, @@version, POSITION('a' IN b)", roundTrip(select.toSql()));
	}

	@Test
	void mySqlAccountsAndDatabases() throws Exception {
		// An unquoted account name prints as a quoted string, as in 'bob'.
		DropObjectStatement drop = (DropObjectStatement) parse("DROP USER IF EXISTS bob");
		assertEquals(ObjectKind.USER, drop.getKind());
		assertEquals("bob", drop.getName());
		assertEquals("DROP USER IF EXISTS 'bob'", roundTrip(drop.toSql()));
		assertEquals(ObjectKind.DATABASE, ((DropObjectStatement) parse("DROP DATABASE d1")).getKind());

		CreateUserStatement user = (CreateUserStatement) parse("CREATE USER 'bob'@'%' IDENTIFIED BY 'pw'");
		assertEquals("%", user.getHost());
		assertEquals("pw", user.getPassword());
		assertEquals("CREATE USER 'bob'@'%' IDENTIFIED BY 'pw'", roundTrip(user.toSql()));
		assertEquals("d1", ((CreateDatabaseStatement) parse("CREATE DATABASE IF NOT EXISTS d1")).getName());
		assertEquals("ALTER USER 'bob' IDENTIFIED BY 'x'", roundTrip("ALTER USER bob IDENTIFIED BY 'x'"));

		GrantStatement grant = (GrantStatement) parse("GRANT SELECT, INSERT ON db.* TO 'bob'@'localhost'");
		assertEquals("db.*", grant.getObject());
		assertEquals(2, grant.getPrivileges().size());
		assertEquals("GRANT SELECT, INSERT ON db.* TO 'bob'@'localhost'", roundTrip(grant.toSql()));
		assertEquals("REVOKE ALL PRIVILEGES ON *.* FROM 'bob'", roundTrip("REVOKE ALL PRIVILEGES ON *.* FROM bob"));
	}

	@Test
	void mySqlSessionStatements() throws Exception {
		ShowStatement show = (ShowStatement) parse("SHOW FULL TABLES FROM db LIKE 'a%'");
		assertEquals("TABLES", show.getKind());
		assertEquals("db", show.getTarget());
		assertEquals("a%", show.getLike());
		assertEquals("SHOW CREATE TABLE t", roundTrip("show create table t"));

		// The scopes come out as SESSION for a plain name, GLOBAL for @@GLOBAL and null for the
		// user variable @u. ON prints as the string 'ON', and := prints as =.
		SetStatement set = (SetStatement) parse("SET autocommit = 1, @@GLOBAL.x = ON, @u := 5");
		assertEquals("[SESSION, GLOBAL, null]", set.getScopes().toString());
		assertEquals("[autocommit, x, @u]", set.getNames().toString());
		assertEquals("SET @@SESSION.autocommit = 1, @@GLOBAL.x = 'ON', @u = 5", roundTrip(set.toSql()));
		assertEquals("SET NAMES utf8mb4", roundTrip("SET NAMES utf8mb4"));

		assertEquals("db1", ((UseStatement) parse("USE `db1`")).getDatabase());
		assertEquals("DESCRIBE t", roundTrip("DESCRIBE t"));
		assertTrue(((DescribeStatement) parse("EXPLAIN SELECT * FROM t")).getStatement() instanceof SelectStatement);
		assertEquals("START TRANSACTION", ((TransactionStatement) parse("START TRANSACTION")).getCommand());
		assertEquals("LOCK TABLES t WRITE", roundTrip("LOCK TABLES t WRITE"));
		// A versioned comment yields the statement text inside it.
		assertEquals("SET NAMES utf8", ((CommentStatement) parse("/*!40101 SET NAMES utf8 */")).getStatement());
		// UPDATE with a LIMIT and DELETE with LIMIT 0 are rejected, but DELETE with LIMIT 1
		// parses.
		assertThrows(DriverException.class, () -> parse("UPDATE t SET a = 1 LIMIT 3"));
		assertThrows(DriverException.class, () -> parse("DELETE FROM t WHERE k = 1 LIMIT 0"));
		assertTrue(parse("DELETE FROM t WHERE k = 1 LIMIT 1") instanceof DeleteStatement);
	}

	@Test
	void malformedStatementReportsItsPosition() {
		// "SELECT a FROM " is 14 characters, so the misplaced WHERE starts at position 14,
		// counting from 0.
		ParseException e = assertThrows(ParseException.class, () -> parse("SELECT a FROM WHERE b = 1"));
		assertEquals(SqlParser.SYNTAX_ERROR, e.getCode());
		assertTrue(e.getMessage().contains("WHERE") && e.getMessage().contains("position 14"), e.getMessage());
		// "SELECT " is 7 characters, so the unterminated string is reported at the quote, position
		// 7.
		assertTrue(assertThrows(ParseException.class, () -> parse("SELECT 'abc FROM t")).getMessage().contains("position 7"));
	}
}
