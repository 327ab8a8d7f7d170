package ElroTra;

/**
 * The sasl-mechanisms performative.
 */
class HeaderType64 extends FrameHeader
{
    public HeaderType64()
    {
        setType(encodeLong(64L));
        setFormatCode(192);
    }
}
