package ElroTra;

/**
 * The attach performative.
 */
class HeaderType18 extends FrameHeader
{
    public HeaderType18()
    {
        setType(encodeLong(18L));
        setFormatCode(192);
    }
}
