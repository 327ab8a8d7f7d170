/*
 * Listener with the same status, trace and prompt callbacks as SessionEvents, under on- names.
 */
package ElroTra;

/** The SessionWrapper's listener. */
public interface SessionListener extends ClientListener
{
   void onStatus(int port, String hostName);

   void onTrace(int sendCount, String recipient, String messageId);

   void onPrompt(String recipient, boolean[] skipPrompt);
}
