/*
 * Parses a response sequence made of an enumerated status and optional response bytes, keeps the
 * full encoding in payload, and maps the status to a readable message.
 */
package ElroTra;

class ServerResponse
{
   //Members

   public int status = -1;
   public ResponseBytes responseBytes = null;
   public byte[] payload = Defaults.EMPTY_BYTES;

   //Reading

   public void readFrom(DerReader input)
   {
      // Marking before the sequence lets payload capture the whole encoded response, not only its
      // contents.
      input.mark();
      input.beginSequence();
      status = input.readEnumerated();
      if (input.hasMore())
      {
         int tag = input.peekTag();
         // Response bytes are read only when the next element carries tag 160; any other trailing
         // element is not parsed into a field.
         if (tag == 160)
         {
            input.enterTag(tag);
            responseBytes = new ResponseBytes();
            responseBytes.read(input);
            input.exitTag();
         }
      }
      input.endSequence();
      payload = input.getMarkedBytes();
   }

   //Public

   public String getStatusMessage()
   {
      switch (status)
      {
         case 0:
            return "OK";

         case 1:
            return "Illegal confirmation request";

         case 2:
            return "Internal error in issuer";

         case 3:
            return "Try again later";

         case 5:
            return "Must sign the request";

         case 6:
            return "Request unauthorized";

         // Status 4 has no message and, like the initial -1 before any read, falls to this
         // default.
         default:
            return "Unknown response status: " + status;
      }
   }
}
