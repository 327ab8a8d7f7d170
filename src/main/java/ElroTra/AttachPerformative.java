package ElroTra;

/**
 * The attach performative.
 */
class AttachPerformative extends FrameHeader
{
    public AttachPerformative()
    {
        setType(encodeLong(18L));
        setFlags(192);
    }
}
