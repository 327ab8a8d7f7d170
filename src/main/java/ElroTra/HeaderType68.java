package ElroTra;

/**
 * The sasl-outcome performative.
 */
class HeaderType68 extends FrameHeader
{
    public HeaderType68()
    {
        setType(encodeLong(68L));
        setFormatCode(192);
    }
}
