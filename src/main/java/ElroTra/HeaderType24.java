package ElroTra;

/**
 * The close performative.
 */
class HeaderType24 extends FrameHeader
{
    public HeaderType24()
    {
        setType(encodeLong(24L));
        setFormatCode(192);
    }
}
