package ElroTra;

class SerializedState
{
    public StateHeader encoder;
    public byte[] payload;
    
    public SerializedState() {
        this.encoder = new StateHeader();
        this.payload = Constants.DEFAULT_BYTES;
    }
    
    public void encodeWith(final JsonInput jsonInput) {
        jsonInput.beginObject();
        this.encoder.readFrom(jsonInput);
        this.payload = jsonInput.readBytes();
        jsonInput.endObject();
    }
}
