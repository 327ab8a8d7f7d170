package ElroTra;

/**
 * The open performative.
 */
class OpenPerformative extends FrameHeader
{
    public OpenPerformative()
    {
        setType(encodeLong(16L));
        setFlags(192);
    }
}
