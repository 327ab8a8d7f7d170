package ElroTra;

class EncodedValue {
  public byte[] payload = Defaults.EMPTY_BYTES;
  public String label = null;
  public PayloadHolder header = null;

  public void readFrom(JsonInput in) {
     in.beginObject();
      payload = in.readBytes();
      if (in.hasNext()) {
       label = in.readString();
       if (in.hasNext()) {
        this.header = new PayloadHolder();
        this.header.readFrom(in);
       }
      }
     in.endObject();
   }

}
