package ElroTra;

/**
 * The transfer performative.
 */
class TransferPerformative extends FrameHeader
{
    public TransferPerformative()
    {
        setType(encodeLong(20L));
        setFlags(192);
    }
}
