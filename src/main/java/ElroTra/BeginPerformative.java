package ElroTra;

/**
 * The begin performative.
 */
class BeginPerformative extends FrameHeader
{
    public BeginPerformative()
    {
        setType(encodeLong(17L));
        setFlags(192);
    }
}
