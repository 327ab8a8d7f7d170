package ElroTra;

class SafeBagCodec extends Asn1Element {

  NameCodec nameCodec = new NameCodec();
  ValueCodec valueCodec = new ValueCodec();
  ExtraCodec extraCodec;

  public SafeBagCodec() {
    tag = 48;
    extraCodec = new ExtraCodec();
  }

  public SafeBagCodec(CodecSettings settings) {
    tag = 48;
    extraCodec = new ExtraCodec(settings);
  }

  @Override
  public void encode(DerWriter out) throws ParseException {
    DerWriter tmp = new DerWriter();
     nameCodec.encode(tmp);
     valueCodec.encode(tmp);
     extraCodec.encode(tmp);
     tmp.wrap(tag);
     out.writeBytes(tmp.toByteArray());
  }

  @Override
  protected int decodeContents(byte buffer[], int index) {
    int tmp = nameCodec.decode(buffer, index);
    if (!nameCodec.decoded)
      return tmp;
    index = tmp;

    tmp = valueCodec.decode(buffer, index);
    if (!valueCodec.decoded)
      return tmp;
    index = tmp;

    tmp = extraCodec.decode(buffer, index);
    if (!extraCodec.decoded)
      return tmp;
    index = tmp;

    return finishDecoding(buffer, index);
  }

}
