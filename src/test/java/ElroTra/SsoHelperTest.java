package ElroTra;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SsoHelperTest {
	static SessionContext session(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return new SessionContext(m);
	}

	@Test
	void providersNamedBothWays() {
		for (AuthProvider p : AuthProvider.values()) {
			if (p == AuthProvider.NONE)
				continue;
			String name = SsoHelper.toProviderName(p);
			assertEquals(p, SsoHelper.parseAuthProvider(session("AuthScheme", name)), name);
			assertEquals(p, SsoHelper.parseAuthProvider(session("authscheme", name.toLowerCase())), name);
		}
		assertEquals(AuthProvider.AZURE_AD, SsoHelper.parseAuthProvider(session("AuthScheme", "EntraSSOPassword")));
		assertEquals(AuthProvider.SAP_IAS, SsoHelper.parseAuthProvider(session("AuthScheme", "SAPIASOIDCClient")));
		assertEquals(AuthProvider.NONE, SsoHelper.parseAuthProvider(session()));
		assertEquals("", SsoHelper.toProviderName(AuthProvider.NONE));
	}

	@Test
	void ssoPropertiesPutIntoTheSink() {
		PropertySink sink = new PropertySink();
		SsoHelper.applySsoProperties(session("SSOProperties", " Domain=corp.example ;;Resource=urn:amazon:webservices; Flag"), sink);
		assertEquals(3, sink.size());
		assertEquals("corp.example", sink.get("Domain"));
		assertEquals("urn:amazon:webservices", sink.get("Resource"));
		assertEquals("", sink.get("Flag"));
		SsoHelper.applySsoProperties(session(), sink);
		assertEquals(3, sink.size());
	}

	@Test
	void samlResponseTakenFromTheIdpForm() {
		String page = "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"https://signin.aws.amazon.com/saml\">\n"
				+ "<input type=\"hidden\" name=\"RelayState\" value=\"r1\"/>\n<input type=\"hidden\" %s/>\n</form></body></html>";
		assertEquals("PHNhbWxwOlJlc3BvbnNlPg==",
				SsoHelper.extractSamlResponse(String.format(page, "name=\"SAMLResponse\" value=\"PHNhbWxwOlJlc3BvbnNlPg==\"")));
		assertEquals("PHNhbWxwOlJlc3BvbnNlPg==",
				SsoHelper.extractSamlResponse(String.format(page, "value=\"PHNhbWxwOlJlc3BvbnNlPg==\" name=\"SAMLResponse\"")));
		DriverException e = assertThrows(DriverException.class,
				() -> SsoHelper.extractSamlResponse(String.format(page, "name=\"Other\" value=\"x\"")));
		assertEquals(327685, e.getCode());
	}
}
