package ElroTra;

/**
 * The end performative.
 */
class HeaderType23 extends FrameHeader
{
    public HeaderType23()
    {
        setType(encodeLong(23L));
        setFormatCode(192);
    }
}
