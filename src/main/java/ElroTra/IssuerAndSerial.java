package ElroTra;

class IssuerAndSerial
{
    public IssuerName issuer;
    public byte[] serialNumber;
    
    public IssuerAndSerial() {
        this.issuer = new IssuerName();
        this.serialNumber = Defaults.EMPTY_BYTES;
    }
    
    public void readFrom(final JsonInput jsonInput) {
        jsonInput.beginSequence();
        this.issuer.readFrom(jsonInput);
        this.serialNumber = jsonInput.readBytes();
        jsonInput.endSequence();
    }
}
