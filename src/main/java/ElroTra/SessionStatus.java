package ElroTra;

import java.nio.charset.Charset;

// The live status of a logged-in session.
interface SessionStatus {
	void initializeServerVars(ServerCatalog catalog);

	boolean hasDatabase(String name);

	Charset getCharset();

	void setActivity(SessionActivity activity);

	void setLastUsed(long time);

	Responder getResponder();
}
