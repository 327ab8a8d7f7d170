/*
 * Every setting is kept as a string in one table shared by the setters, config and get, so a value
 * set either way reads back the same. setConnected does all the connecting: it drops any old
 * socket, builds a TLS socket from socketFactory, binds and connects it, runs the handshake and
 * records the negotiated protocol and cipher suite. The handshake calls the custom trust manager,
 * which asks the default trust store and then the ServerAuthentication event. A refusal there ends
 * as a ParseException from setConnected.
 */
package ElroTra;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The engine behind EngineWrapper: a TLS client. Its settings are named as their setters
 * (LocalHost, LocalPort, RemoteHost, RemotePort, User, Password, ProxyHost, Connected);
 * config("Name") reads one, config("Name=value") sets it, and Connected=true connects to
 * RemoteHost:RemotePort over TLS. The server's certificate goes to fireServerAuthentication,
 * whose accept flag starts as "trusted by the JDK's trust store".
 */
class ProtocolClient
{
   private ClientEvents events;
   private Object owner;
   /**
    * While true, setConnected only records the Connected value and opens or closes nothing.
    */
   public boolean initializing;

   protected Hashtable<String, String> settings = new Hashtable<String, String>();
   private SSLSocket socket;

   public ProtocolClient(ClientEvents events, Object owner)
   {
      this.events = events;
      this.owner = owner;
      settings.put("RemotePort", "0");
   }

   public void setConnected(boolean connected)
   {
      settings.put("Connected", String.valueOf(connected));
      if (initializing)
         return;
      try
      {
         // The old connection is closed first, so Connected=true again reconnects and false only
         // disconnects.
         if (socket != null)
            socket.close();
         socket = null;
         if (connected)
         {
            String host = get("RemoteHost");
            socket = (SSLSocket) socketFactory().createSocket();
            // A local bind happens only when LocalPort is above zero or LocalHost is non-empty;
            // otherwise the system picks both.
            if (getInt("LocalPort") > 0 || get("LocalHost").length() > 0)
               socket.bind(new InetSocketAddress(InetAddress.getByName(get("LocalHost").length() > 0 ? get("LocalHost") : null),
                       getInt("LocalPort")));
            socket.connect(new InetSocketAddress(host, getInt("RemotePort")));
            // The trust manager from socketFactory, and through it the ServerAuthentication event,
            // runs inside this call.
            socket.startHandshake();
            settings.put("TLSProtocol", socket.getSession().getProtocol());
            settings.put("TLSCipherSuite", socket.getSession().getCipherSuite());
            events.fireLog("Connected to " + host + " with " + get("TLSProtocol") + " " + get("TLSCipherSuite"));
         }
      }
      catch (Exception e)
      {
         // Any failure, including a refused certificate or a non-numeric port, leaves Connected
         // false and no socket, then becomes a ParseException with code 501.
         settings.put("Connected", "false");
         socket = null;
         throw new ParseException(e, 501, "Could not connect to " + get("RemoteHost") + ": " + e.getMessage());
      }
   }

   public void setLocalPort(int localPort) { settings.put("LocalPort", String.valueOf(localPort)); }
   public void setLocalHost(String localHost) { settings.put("LocalHost", localHost); }
   public void setUser(String user) { settings.put("User", user); }
   public void setPassword(String password) { settings.put("Password", password); }
   public void setRemoteHost(String remoteHost) { settings.put("RemoteHost", remoteHost); }
   public void setProxyHost(String proxyHost) { settings.put("ProxyHost", proxyHost); }

   public String config(String name)
   {
      // Without '=' the text names a setting to read; with it, the key is the text before the
      // first '=' and the value the rest, both trimmed, so "RemotePort = 443" stores "443".
      int equals = name.indexOf('=');
      if (equals < 0)
         return get(name);
      String key = name.substring(0, equals).trim(), value = name.substring(equals + 1).trim();
      // Only Connected is matched ignoring case; other keys are stored as written and read back
      // only under that exact case.
      if (key.equalsIgnoreCase("Connected"))
         setConnected(Boolean.parseBoolean(value));
      else
         settings.put(key, value);
      return "";
   }

   protected String get(String name)
   {
      String value = settings.get(name);
      return value == null ? "" : value;
   }

   protected int getInt(String name)
   {
      String value = get(name);
      // An empty value counts as 0; other text must parse as an int, or NumberFormatException
      // escapes.
      return value.length() == 0 ? 0 : Integer.parseInt(value);
   }

   /** TLS sockets whose server certificate is put to fireServerAuthentication. */
   protected SSLSocketFactory socketFactory() throws Exception
   {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null key store makes the factory load the JDK's default trust store; its first trust
      // manager is taken as the X509 one.
      factory.init((KeyStore) null);
      X509TrustManager trusted = (X509TrustManager) factory.getTrustManagers()[0];
      X509TrustManager asking = new X509TrustManager()
      {
         public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
         {
            trusted.checkClientTrusted(chain, authType);
         }

         public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
         {
            // A one-element array lets the event handler overturn the store's verdict in place.
            boolean[] accept = { true };
            try
            {
               trusted.checkServerTrusted(chain, authType);
            }
            catch (CertificateException e)
            {
               accept[0] = false;
            }
            // Only the leaf certificate, chain[0], is reported: its encoded bytes, subject and
            // issuer, with RemoteHost.
            events.fireServerAuthentication(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
                    chain[0].getIssuerX500Principal().getName(), get("RemoteHost"), accept);
            // Throwing here aborts the handshake inside setConnected.
            if (!accept[0])
               throw new CertificateException("Server certificate refused: " + chain[0].getSubjectX500Principal().getName());
         }

         public X509Certificate[] getAcceptedIssuers()
         {
            return trusted.getAcceptedIssuers();
         }
      };
      SSLContext context = SSLContext.getInstance("TLS");
      // No key managers are given, so no client certificate is offered; the null random source
      // leaves the context its default.
      context.init(null, new TrustManager[] { asking }, null);
      return context.getSocketFactory();
   }
}
