/*
 * Wraps a SessionClient used to send messages. The constructor creates the client and applies
 * defaults, and the send and property methods call into it, rethrowing its checked ParseException
 * as RuntimeWrappedException. Events the client raises through this object reach the listener only
 * when one was given.
 */
package ElroTra;

public class SessionWrapper implements SessionEvents
{
   //Constructors

   public SessionWrapper()
   {
      this(null);
   }

   public SessionWrapper(SessionListener listener)
   {
      this(listener, null);
   }

   public SessionWrapper(SessionListener listener, Object parent)
   {
      super();
      this.listener = listener;
      try
      {
         // The wrapper itself stands in as the parent when none is given.
         engine = new SessionClient(this,
                 (parent == null) ? this : parent);
         // Defaults are applied with the initializing flag raised. The flag is lowered after the
         // block even if a setter threw, since that exception is caught there.
         engine.initializing = true;
         engine.setConnected(false);
         engine.setAuthMode(0);
         engine.setLocalHost("");
         engine.setFrom("");
         engine.setPassword("");
         engine.setReplyTo("");
         engine.setPriority(0);
         engine.setRemoteHost("");
         engine.setUser("");
         // Apart from connected set to false, the limit of -1 and the timeout of 60, every default
         // is an empty string or 0.
         engine.setLimit(-1);
         engine.setProxyHost("");
         engine.setSubject("");
         engine.setLocalPort(0);
         engine.setTimeout(60);
         engine.setCharset("");
      }
      catch (ParseException e) {}
      engine.initializing = false;
   }

   //Members

   private SessionClient engine = null;
   private SessionListener listener = null;

   //Methods

   public void sendMessage(String message)
   {
      try
      {
         engine.send(new EngineRequest(message));
      }
      catch (ParseException e)
      {
         throw new RuntimeWrappedException(e);
      }
   }

   public void sendRecord(int priority,
                          String recipients, String subject, String body)
   {
      try
      {
         // sendRecord builds its request from priority, recipients, subject and body, while
         // sendMessage passes a single message string instead.
         engine.send(new EngineRequest(
                 priority, recipients, subject, body));
      }
      catch (ParseException e)
      {
         throw new RuntimeWrappedException(e);
      }
   }

   //Properties

   public String getProperty(String name)
   {
      try
      {
         return engine.config(name);
      }
      catch (ParseException e)
      {
         throw new RuntimeWrappedException(e);
      }
   }

   //Implementation

   @Override
   public void fireStatus(int port, String hostName)
   {
      if (listener != null)
         listener.onStatus(port, hostName);
   }

   @Override
   public void fireTrace(int sendCount, String recipient, String messageId)
   {
      if (listener != null)
         listener.onTrace(sendCount, recipient, messageId);
   }

   @Override
   public void firePrompt(String recipient, boolean[] skipPrompt)
   {
      // skipPrompt is passed by reference, so what the listener writes into it reaches the engine;
      // with no listener it stays unchanged.
      if (listener != null)
         listener.onPrompt(recipient, skipPrompt);
   }

   @Override
   public void fireServerAuthentication(byte[] certificate, String subject,
                 String issuer, String host, boolean[] accept)
   {
      // The accept array works the same way: the listener's answer is written into the shared
      // array.
      if (listener != null)
         listener.onServerAuthentication(certificate, subject,
                 issuer, host, accept);
   }

   @Override
   public void fireLog(String line)
   {
      if (listener != null)
         listener.onLog(line);
   }
}
