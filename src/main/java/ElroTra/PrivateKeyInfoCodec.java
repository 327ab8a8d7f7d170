/*
 * Encodes and decodes a DER SEQUENCE of three parts: a header, an algorithm and a data component,
 * each handled by its own codec in that fixed order.
 */
package ElroTra;

class PrivateKeyInfoCodec extends Asn1Element
{
   //Constructors

   public PrivateKeyInfoCodec()
   {
      // 48 is the DER SEQUENCE tag.
      tag = 48;
   }

   //Components

   HeaderCodec headerCodec = new HeaderCodec();
   AlgorithmCodec algorithmCodec = new AlgorithmCodec();
   DataCodec dataCodec = new DataCodec();

   //Encoding

   @Override
   public void encode(DerWriter encoder)
           throws ParseException
   {
      // The parts go into a separate writer first, so their total length is known when the
      // sequence tag is wrapped around them.
      DerWriter contentEncoder = new DerWriter();
      headerCodec.encode(contentEncoder);
      algorithmCodec.encode(contentEncoder);
      dataCodec.encode(contentEncoder);
      contentEncoder.wrap(tag);
      encoder.writeBytes(contentEncoder.toByteArray());
   }

   @Override
   protected int decodeContents(byte[] contents, int pos)
   {
      // Decoding stops at the first part that fails and returns the position reached;
      // finishDecoding runs only after all three parts have decoded.
      pos = headerCodec.decode(contents, pos);
      if (!headerCodec.decoded) return pos;
      pos = algorithmCodec.decode(contents, pos);
      if (!algorithmCodec.decoded) return pos;
      pos = dataCodec.decode(contents, pos);
      if (!dataCodec.decoded) return pos;
      return finishDecoding(contents, pos);
   }
}
