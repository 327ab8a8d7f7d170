package ElroTra;

/** The EngineWrapper's listener. */
public interface ClientListener
{
   void onServerAuthentication(byte[] data, String version,
                 String mask, String keyUsage, boolean[] usedCiphers);

   void onLog(String version);
}
