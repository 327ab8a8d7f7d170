/*
 * Holds one required byte value and two optional ones that are read from and written to a tagged
 * structure. readFrom and writeTo handle them in the same order: value, then the element tagged
 * 48, then the one tagged 49.
 */
package ElroTra;

class BinaryFields
{
    // Main value
    public byte[] value = Defaults.EMPTY_BYTES;
    
    // Value read under tag 48 ('0'), null when absent
    public byte[] sequence = null;

    // Value read under tag 49 ('1'), null when absent
    public byte[] set = null;
    
    public void readFrom( DerReader in , int tag)
    {
        in.enterTag( tag);
        this.value = in.readBytes();
        if(in.hasMore() && in.peekTag() == 48)
           this.sequence = in.readBytes();
        // This check comes after the sequence check, so an element tagged 48 that follows one
        // tagged 49 is not read.
        if(in.hasMore() && in.peekTag() == 49)
           this.set = in.readBytes();
        in.exitTag();
    }
    
    public void writeTo( DerWriter out , int tag)
    {
        out.writeTag( tag );
        out.writeBytes( this.value);
        if(this.sequence != null)
            out.writeBytes( this.sequence);
        if(this.set != null)
            out.writeBytes( this.set);
        out.close();
    }
}
