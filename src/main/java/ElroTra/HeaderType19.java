package ElroTra;

/**
 * The flow performative.
 */
class HeaderType19 extends FrameHeader
{
    public HeaderType19()
    {
        setType(encodeLong(19L));
        setFormatCode(192);
    }
}
