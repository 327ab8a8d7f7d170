/*
 * Reads an issuer name and a serial number from one DER SEQUENCE.
 */
package ElroTra;

class IssuerAndSerial
{
    public IssuerName issuer;
    public byte[] serialNumber;
    
    public IssuerAndSerial() {
        this.issuer = new IssuerName();
        // Until readFrom runs, the issuer is a fresh IssuerName and the serial is empty.
        this.serialNumber = Defaults.EMPTY_BYTES;
    }
    
    public void readFrom(final DerReader input) {
        input.beginSequence();
        this.issuer.readFrom(input);
        this.serialNumber = input.readBytes();
        input.endSequence();
    }
}
