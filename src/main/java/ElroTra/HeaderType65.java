package ElroTra;

/**
 * The sasl-init performative.
 */
class HeaderType65 extends FrameHeader
{
    public HeaderType65()
    {
        setType(encodeLong(65L));
        setFormatCode(192);
    }
}
