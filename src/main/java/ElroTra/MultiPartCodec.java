package ElroTra;

class MultiPartCodec extends Packet {

  NameCodec nameCodec = new NameCodec();
  ValueCodec valueCodec = new ValueCodec();
  ExtraCodec extraCodec;

  public MultiPartCodec() {
    typeId = 48;
    extraCodec = new ExtraCodec();
  }

  public MultiPartCodec(CodecSettings settings) {
    typeId = 48;
    extraCodec = new ExtraCodec(settings);
  }

  @Override
  public void writeTo(JsonWriter out) throws ParseException {
    JsonWriter tmp = new JsonWriter();
     nameCodec.writeTo(tmp);
     valueCodec.writeTo(tmp);
     extraCodec.writeTo(tmp);
     tmp.setType(typeId);
     out.write(tmp.toByteArray());
  }

  @Override
  protected int decodeFrom(byte buffer[], int index) {
    int tmp = nameCodec.decode(buffer, index);
    if (!nameCodec.done)
      return tmp;
    index = tmp;

    tmp = valueCodec.decode(buffer, index);
    if (!valueCodec.done)
      return tmp;
    index = tmp;

    tmp = extraCodec.decode(buffer, index);
    if (!extraCodec.done)
      return tmp;
    index = tmp;

    return decodeRemaining(buffer, index);
  }

}
