package ElroTra;

/**
 * The open performative.
 */
class HeaderType16 extends FrameHeader
{
    public HeaderType16()
    {
        setType(encodeLong(16L));
        setFormatCode(192);
    }
}
