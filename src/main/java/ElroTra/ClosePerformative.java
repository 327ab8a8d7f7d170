package ElroTra;

/**
 * The close performative.
 */
class ClosePerformative extends FrameHeader
{
    public ClosePerformative()
    {
        setType(encodeLong(24L));
        setFlags(192);
    }
}
