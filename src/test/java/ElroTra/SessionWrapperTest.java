package ElroTra;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

class SessionWrapperTest {

	@Test
	void sendsMailToTheServerLeavingOutRefusedRecipients() throws Exception {
		ServerSetup setup = new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort();
		// Allows 20000 ms for the server to start before the test goes on.
		setup.setServerStartupTimeout(20000);
		GreenMail server = new GreenMail(setup);
		server.start();
		try {
			EventLog log = new EventLog();
			SessionWrapper mail = new SessionWrapper(log.listener(SessionListener.class, (name, args) -> {
				if (name.equals("onPrompt") && args[0].equals("skip@elsewhere.test"))
					((boolean[]) args[1])[0] = true;
				if (name.equals("onServerAuthentication"))
					((boolean[]) args[4])[0] = true;
			}));
			// A "Name=value" argument sets the property. A bare name reads it back, as the From
			// check below shows.
			mail.getProperty("RemoteHost=127.0.0.1");
			mail.getProperty("RemotePort=" + server.getSmtp().getPort());
			mail.getProperty("From=sender@example.org");
			mail.getProperty("Priority=1");
			assertEquals("sender@example.org", mail.getProperty("From"));
			mail.sendRecord(0, "to@example.org, skip@elsewhere.test", "Report", "Body text");
			mail.sendMessage("To: other@example.org\r\nSubject: Whole\r\n\r\nSecond body\r\n");

			MimeMessage[] received = server.getReceivedMessages();
			assertEquals(2, received.length);
			// Messages are checked in the order they were sent. The first comes from sendRecord
			// and carries the subject and priority set above.
			assertEquals("Report", received[0].getSubject());
			assertEquals("sender@example.org", received[0].getFrom()[0].toString());
			assertEquals("1", received[0].getHeader("X-Priority")[0]);
			assertEquals("Body text", ((String) received[0].getContent()).trim());
			assertEquals("Whole", received[1].getSubject());
			assertEquals("onStatus [" + server.getSmtp().getPort() + ", 127.0.0.1]", log.named("onStatus").get(0));
			assertTrue(log.named("onTrace").get(0).startsWith("onTrace [1, to@example.org, <"), log.toString());
			assertEquals(2, log.named("onTrace").size());
			assertFalse(log.named("onLog").isEmpty());
		} finally {
			server.stop();
		}
	}
}
