package ElroTra;

/**
 * The begin performative.
 */
class HeaderType17 extends FrameHeader
{
    public HeaderType17()
    {
        setType(encodeLong(17L));
        setFormatCode(192);
    }
}
