package ElroTra;

/** 
 * The data type associated with a tagged element.
 */
class TaggedElement
{
    /** 
     * The value for any tag other than 0x80 and 0xA1.
     */
    public IssuerAndSerial otherValue = null;
    
    /** 
     * The value for the IMPLICIT tag class.
     */
    public byte[] implicitValue = null;
    
    /** 
     * The tagged element.
     */
    public ExplicitElement taggedValue = null;
    
    /**
     * Parses the next element from the input stream.
     * @param input The input stream.
     */
    public void parse(DerReader input)
    {
        // The tag is only peeked, and each branch reads the whole element; 0x80 is
        // context-specific primitive [0] and 0xA1 context-specific constructed [1]. Only one field
        // is set per call, and the others keep earlier values.
        int tag = input.peekTag();
        
        if (tag == 0x80)
        {
            implicitValue = input.readBytes();
        }
        
        // EXPLICIT, CONTEXT_SPECIFIC
        else if (tag == 0xA1)
        {  
            taggedValue = new ExplicitElement();
            taggedValue.decode(input, tag);
        }   

        // all other types.
        else
        {
            otherValue = new IssuerAndSerial();
            otherValue.readFrom(input);
        }
    }
}
