package ElroTra;

/**
 * The detach performative.
 */
class DetachPerformative extends FrameHeader
{
    public DetachPerformative()
    {
        setType(encodeLong(22L));
        setFlags(192);
    }
}
