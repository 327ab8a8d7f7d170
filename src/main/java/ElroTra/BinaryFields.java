package ElroTra;

class BinaryFields
{
    // Main value
    public byte[] attrBin_ = Defaults.EMPTY_BYTES;
    
    // Value read under tag 48 ('0'), null when absent
    public byte[] tag0_ = null;

    // Value read under tag 49 ('1'), null when absent
    public byte[] tag1_ = null;
    
    public void readFrom( DerReader in , int bytes)
    {
        in.enterTag( bytes);
        this.attrBin_ = in.readBytes();
        if(in.hasMore() && in.peekTag() == 48)
           this.tag0_ = in.readBytes();
        if(in.hasMore() && in.peekTag() == 49)
           this.tag1_ = in.readBytes();
        in.exitTag();
    }
    
    public void writeTo( DerWriter out , int bytes)
    {
        out.writeTag( bytes );
        out.writeBytes( this.attrBin_);
        if(this.tag0_ != null)
            out.writeBytes( this.tag0_);
        if(this.tag1_ != null)
            out.writeBytes( this.tag1_);
        out.close();
    }
}
