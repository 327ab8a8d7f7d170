/*
 * Each send builds a fresh Jakarta Mail session from the settings, then parses or assembles a
 * MimeMessage and fills its empty headers from the settings. Recipients are then filtered through
 * prompts, and the message goes out over one SMTP transport. The setters write strings into the
 * shared settings, and send reads them back with get and getInt, so they take effect only if set
 * before the call. Failures other than ParseException come out as a ParseException with code 503.
 */
package ElroTra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * The engine behind SessionWrapper: a mail sender over SMTP on Jakarta Mail (Angus). send
 * takes a whole message (headers, a blank line, the body), or (priority, recipients,
 * subject, body); From, Reply-To, Subject, priority and charset come from the settings
 * where the message has none. The server is RemoteHost:RemotePort (25 when unset);
 * AuthMode above 0 or a User logs in, STARTTLS is used when the server offers it.
 * Events: fireStatus (port, host) on connecting, firePrompt per recipient (whose flag
 * leaves it out), fireTrace per recipient sent to, fireLog per line of the SMTP dialogue.
 */
class SessionClient extends ProtocolClient
{
   /**
    * Typed as SessionEvents so that send can fire the status, prompt and trace events.
    */
   private SessionEvents events;

   public SessionClient(SessionEvents events, Object owner)
   {
      super(events, owner);
      this.events = events;
   }

   /**
    * Each value is stored as a string and parsed back by getInt in send, so AuthMode 2 is kept as
    * "2" and read as 2.
    */
   public void setAuthMode(int authMode) { settings.put("AuthMode", String.valueOf(authMode)); }
   public void setFrom(String from) { settings.put("From", from); }
   public void setReplyTo(String replyTo) { settings.put("ReplyTo", replyTo); }
   public void setPriority(int priority) { settings.put("Priority", String.valueOf(priority)); }
   public void setLimit(int limit) { settings.put("Limit", String.valueOf(limit)); }
   public void setSubject(String subject) { settings.put("Subject", subject); }
   public void setTimeout(int timeout) { settings.put("Timeout", String.valueOf(timeout)); }
   public void setCharset(String charset) { settings.put("Charset", charset); }

   public void send(EngineRequest request)
   {
      Properties properties = new Properties();
      String host = get("RemoteHost");
      // A RemotePort of 0 or less falls back to 25, so 587 stays 587.
      int port = getInt("RemotePort") > 0 ? getInt("RemotePort") : 25;
      properties.put("mail.smtp.host", host);
      properties.put("mail.smtp.port", String.valueOf(port));
      // Timeout is in seconds and Jakarta Mail takes milliseconds, so a Timeout of 30 becomes
      // 30000.
      properties.put("mail.smtp.connectiontimeout", String.valueOf(getInt("Timeout") * 1000));
      properties.put("mail.smtp.timeout", String.valueOf(getInt("Timeout") * 1000));
      // STARTTLS is only enabled, not required, so a server that does not offer it gets a plain
      // session.
      properties.put("mail.smtp.starttls.enable", "true");
      if (get("LocalHost").length() > 0)
         properties.put("mail.smtp.localaddress", get("LocalHost"));
      if (getInt("LocalPort") > 0)
         properties.put("mail.smtp.localport", get("LocalPort"));
      if (get("ProxyHost").length() > 0)
         properties.put("mail.smtp.proxy.host", get("ProxyHost"));
      // The same flag decides below whether connect is given the User and Password or nulls.
      boolean auth = getInt("AuthMode") > 0 || get("User").length() > 0;
      properties.put("mail.smtp.auth", String.valueOf(auth));
      try
      {
         // The factory is built inside the try, so a failure here also becomes the 503 error.
         properties.put("mail.smtp.ssl.socketFactory", socketFactory());
         Session session = Session.getInstance(properties);
         // The session's debug output is collected byte by byte until a newline, and each line is
         // then fired as a log event; setDebug(true) below turns this output on.
         session.setDebugOut(new PrintStream(new OutputStream()
         {
            private ByteArrayOutputStream line = new ByteArrayOutputStream();

            public void write(int b)
            {
               // Only a newline ends a line, and trim removes the carriage return of a CRLF.
               if (b != '\n')
                  line.write(b);
               else
               {
                  events.fireLog(line.toString(StandardCharsets.UTF_8).trim());
                  line.reset();
               }
            }
         }, true));
         session.setDebug(true);
         MimeMessage message;
         // The charset encodes the whole-message text into bytes and also encodes the subject and
         // body.
         String charset = get("Charset").length() > 0 ? get("Charset") : "UTF-8";
         // With text set, headers and body are parsed from it; otherwise first holds the
         // recipients, second the subject, third the body and type the priority.
         if (request.text != null)
            message = new MimeMessage(session, new ByteArrayInputStream(request.text.getBytes(charset)));
         else
         {
            message = new MimeMessage(session);
            // InternetAddress.parse accepts a comma-separated list, so one string can name several
            // recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(request.first));
            if (request.second != null && request.second.length() > 0)
               message.setSubject(request.second, charset);
            message.setText(request.third == null ? "" : request.third, charset);
            if (request.type > 0)
               message.setHeader("X-Priority", String.valueOf(request.type));
         }
         // The settings only fill headers the message lacks, so a From header in the message text
         // wins over the From setting.
         if (message.getFrom() == null && get("From").length() > 0)
            message.setFrom(new InternetAddress(get("From")));
         if (message.getHeader("Reply-To") == null && get("ReplyTo").length() > 0)
            message.setReplyTo(InternetAddress.parse(get("ReplyTo")));
         if (message.getSubject() == null && get("Subject").length() > 0)
            message.setSubject(get("Subject"), charset);
         if (message.getHeader("X-Priority") == null && getInt("Priority") > 0)
            message.setHeader("X-Priority", get("Priority"));
         // saveChanges sets derived headers such as Message-ID, which fireTrace reports after
         // sending.
         message.saveChanges();
         Vector<Address> recipients = new Vector<Address>();
         Address[] all = message.getAllRecipients();
         for (int i = 0; all != null && i < all.length; i++)
         {
            // Each recipient gets a fresh flag, so a skip leaves out only that one address.
            boolean[] skip = { false };
            events.firePrompt(all[i].toString(), skip);
            if (!skip[0])
               recipients.add(all[i]);
         }
         // If there are no addresses, or every one is skipped, nothing connects and code 502 is
         // raised.
         if (recipients.isEmpty())
            throw new ParseException(502, "No recipient to send to.");
         events.fireStatus(port, host);
         Transport transport = session.getTransport("smtp");
         try
         {
            transport.connect(host, port, auth ? get("User") : null, auth ? get("Password") : null);
            transport.sendMessage(message, recipients.toArray(new Address[0]));
         }
         finally
         {
            // The transport is closed even when connect or sendMessage throws.
            transport.close();
         }
         // Traces number the kept recipients from 1 in their order and are fired only after
         // sendMessage returns.
         for (int i = 0; i < recipients.size(); i++)
            events.fireTrace(i + 1, recipients.get(i).toString(), message.getMessageID());
      }
      catch (ParseException e)
      {
         // Rethrown as is, so a 502 is not wrapped again as a 503.
         throw e;
      }
      catch (Exception e)
      {
         // Any other failure, such as a rejected login or a malformed address, becomes code 503
         // with the cause's message.
         throw new ParseException(e, 503, "Could not send the message: " + e.getMessage());
      }
   }
}
