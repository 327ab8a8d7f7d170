package ElroTra;

/**
 * The end performative.
 */
class EndPerformative extends FrameHeader
{
    public EndPerformative()
    {
        setType(encodeLong(23L));
        setFlags(192);
    }
}
