package ElroTra;

class SerializedState
{
    public StateHeader encoder;
    public byte[] payload;
    
    public SerializedState() {
        this.encoder = new StateHeader();
        this.payload = Defaults.EMPTY_BYTES;
    }
    
    public void encodeWith(final DerReader jsonInput) {
        jsonInput.beginSequence();
        this.encoder.readFrom(jsonInput);
        this.payload = jsonInput.readBytes();
        jsonInput.endSequence();
    }
}
