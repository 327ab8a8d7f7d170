/*
 * Wraps a ProtocolClient. The constructor creates it with defaults applied, and property reads go
 * through its config call with checked errors turned unchecked. Events it raises through this
 * object are passed on to the listener when one was given.
 */
package ElroTra;

public class EngineWrapper implements ClientEvents
{
   //Constructors

   public EngineWrapper()
   {
      this(null);
   }

   public EngineWrapper(ClientListener listener)
   {
      this(listener, null);
   }

   public EngineWrapper(ClientListener listener, Object parent)
   {
      super();
      this.listener = listener;
      try
      {
         // Without a separate parent, the wrapper itself is passed as the parent.
         engine = new ProtocolClient(this,
                 (parent == null) ? this : parent);
         // The initializing flag stays raised while the defaults are applied. It is lowered after
         // the try block even if a setter threw, because that exception is caught there.
         engine.initializing = true;
         engine.setConnected(false);
         engine.setLocalPort(0);
         engine.setLocalHost("");
         engine.setUser("");
         engine.setPassword("");
         engine.setRemoteHost("");
         engine.setProxyHost("");
      }
      catch (ParseException e) {}
      engine.initializing = false;
   }

   //Members

   private ProtocolClient engine = null;
   private ClientListener listener = null;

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
   public void fireServerAuthentication(byte[] certificate, String subject,
                 String issuer, String host, boolean[] accept)
   {
      // With no listener the event is dropped. The accept array is passed by reference, so a value
      // the listener stores in it is what the caller reads back.
      if (listener != null)
         listener.onServerAuthentication(certificate, subject,
                 issuer, host, accept);
   }

   @Override
   public void fireLog(String message)
   {
      if (listener != null)
         listener.onLog(message);
   }
}
