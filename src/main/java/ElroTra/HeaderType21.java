package ElroTra;

/**
 * The disposition performative.
 */
class HeaderType21 extends FrameHeader
{
    public HeaderType21()
    {
        setType(encodeLong(21L));
        setFormatCode(192);
    }
}
