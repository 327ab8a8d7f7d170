package ElroTra;

/** The events a ProtocolClient reports to its owner. */
public interface ClientEvents
{
   /** The server's certificate: its bytes, subject, issuer, host; accept[0] starts as "trusted" and says whether to go on. */
   void fireServerAuthentication(byte[] certificate, String subject,
                 String issuer, String host, boolean[] accept);

   void fireLog(String message);
}
