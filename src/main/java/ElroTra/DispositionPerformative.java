package ElroTra;

/**
 * The disposition performative.
 */
class DispositionPerformative extends FrameHeader
{
    public DispositionPerformative()
    {
        setType(encodeLong(21L));
        setFlags(192);
    }
}
