package ElroTra;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConfigUtilsTest {
	@Test
	void splitTakesTheSeparatorLiterallyAndKeepsEmptyPartsUnlessAsked() {
		assertArrayEquals(new String[] { "a", "", "b.c" }, ConfigUtils.split("a||b.c", '|'));
		assertArrayEquals(new String[] { "a", "b", "" }, ConfigUtils.split("a.b.", "."));
		assertArrayEquals(new String[] { "m", "x" }, ConfigUtils.split("/m//x", true, "/"));
	}

	@Test
	void formatReplacesNumberedArgumentsOnly() {
		assertEquals("$.a.[2]", ConfigUtils.format("{0}.a.[{1}]", new String[] { "$", "2" }));
		assertEquals("can't {x} {5}", ConfigUtils.format("can't {x} {5}", new Object[] { "v" }));
	}

	@Test
	void jsonTextRoundTrips() {
		String raw = "say \"hi\"\\\n\u0001é";
		assertEquals("say \\\"hi\\\"\\\\\\n\\u0001é", ConfigUtils.escapeJson(raw, false));
		assertEquals("say \\\"hi\\\"\\\\\\n\\u0001\\u00e9", ConfigUtils.escapeJson(raw, true));
		assertEquals(raw, ConfigUtils.decode(ConfigUtils.encode(raw, true), true));
		assertEquals(raw, ConfigUtils.decode(ConfigUtils.escapeJson(raw, true), false));
	}

	@Test
	void numbersAndBooleansFallBackToTheirDefaults() {
		assertEquals(7, ConfigUtils.intOrDefault(" 7 ", 5));
		assertEquals(5, ConfigUtils.intOrDefault("x7", 5));
		assertTrue(ConfigUtils.parseBoolean("", true));
		assertFalse(ConfigUtils.parseBoolean("FALSE", true));
		assertTrue(ConfigUtils.parseBoolean("null", true));
		assertTrue(ConfigUtils.parseBoolean(" True", false));
		assertEquals("a.b", ConfigUtils.removePrefix("Document.a.b", "document"));
	}

	@Test
	void errorFactoryMakesCodedTranslatedExceptions() {
		DriverException e = ErrorFactory.newException(327683, "Bad {0} in {1}'s path", "x", "y");
		assertEquals("Bad x in y's path", e.getMessage());
		assertEquals(327683, e.getCode());
		assertEquals(ErrorSource.DATA_SOURCE, e.getError().getSource());
		DriverException sql = ErrorFactory.create("Function", ErrorFactory.localize("No {0}."), "n");
		assertTrue(sql instanceof SqlDriverException);
		assertEquals("Function", sql.getError().getProperty("exception.code"));
		ParseException cause = new ParseException(202, "bad json");
		DriverException wrapped = DriverExceptions.wrap(cause);
		assertSame(cause, wrapped.getCause());
		assertEquals(202, wrapped.getCode());
		assertSame(wrapped, DriverExceptions.wrap(wrapped));
	}
}
