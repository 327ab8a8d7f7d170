package ElroTra;

class SerializedState
{
    public StateHeader issuer;
    public byte[] payload;
    
    public SerializedState() {
        this.issuer = new StateHeader();
        this.payload = Defaults.EMPTY_BYTES;
    }
    
    public void readFrom(final JsonInput jsonInput) {
        jsonInput.beginSequence();
        this.issuer.readFrom(jsonInput);
        this.payload = jsonInput.readBytes();
        jsonInput.endSequence();
    }
}
