/*
 * Reads a DER-encoded ContentInfo, a sequence of a content-type identifier followed by a tagged
 * body. The body is parsed according to that identifier into exactly one of the four content
 * fields.
 */
package ElroTra;

class ContentInfo
{
   //Members

   public String contentType = "";
   public byte[] content = null;
   public SignedData signedData = null;
   public EnvelopedData envelopedData = null;
   public EncryptedData encryptedData = null;

   //Reading

   public void readFrom(DerReader input)
   {
      input.beginSequence();
      contentType = input.readObjectIdentifier();
      // The body sits inside the context-specific [0] wrapper (tag 160), which must be left again
      // before the sequence is closed.
      input.enterTag(160);
      if (contentType.equals("1.2.840.113549.1.7.1"))
      {
         // Tag 36 is a constructed OCTET STRING. Its chunks are read until the wrapper runs out
         // and then concatenated, so a chunked body yields the same bytes as a single primitive
         // one.
         if (input.peekTag() == 36)
         {
            ByteArrayBuilder data = new ByteArrayBuilder();
            input.enterTag(36);
            while (input.hasMore())
               data.append(input.readOctetString());
            input.exitTag();
            content = data.toByteArray();
         }
         else
         {
            content = input.readOctetString();
         }
      }
      else if (contentType.equals("1.2.840.113549.1.7.2"))
      {
         signedData = new SignedData();
         signedData.read(input);
      }
      else if (contentType.equals("1.2.840.113549.1.7.3"))
      {
         envelopedData = new EnvelopedData();
         envelopedData.read(input);
      }
      else if (contentType.equals("1.2.840.113549.1.7.6"))
      {
         encryptedData = new EncryptedData();
         encryptedData.read(input);
      }
      else
      {
         // Any other content type fails the whole read instead of being skipped.
         throw new ParseException(446,
                 "Unsupported ContentInfo.contentType " + contentType);
      }
      input.exitTag();
      input.endSequence();
   }
}
