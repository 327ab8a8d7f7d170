package ElroTra;

/**
 * The detach performative.
 */
class HeaderType22 extends FrameHeader
{
    public HeaderType22()
    {
        setType(encodeLong(22L));
        setFormatCode(192);
    }
}
