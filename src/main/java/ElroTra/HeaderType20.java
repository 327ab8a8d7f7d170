package ElroTra;

/**
 * The transfer performative.
 */
class HeaderType20 extends FrameHeader
{
    public HeaderType20()
    {
        setType(encodeLong(20L));
        setFormatCode(192);
    }
}
