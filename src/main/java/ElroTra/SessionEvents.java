package ElroTra;

/** The events a SessionClient reports to its owner. */
public interface SessionEvents extends ClientEvents
{
   /** Connecting to the mail server: its port and host. */
   void fireStatus(int port, String hostName);

   /** A recipient the message was sent to: its number, address and the message id. */
   void fireTrace(int sendCount, String recipient, String messageId);

   /** A recipient about to be sent to; skipPrompt[0] leaves it out. */
   void firePrompt(String recipient, boolean[] skipPrompt);
}
