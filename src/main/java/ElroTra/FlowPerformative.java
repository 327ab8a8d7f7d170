package ElroTra;

/**
 * The flow performative.
 */
class FlowPerformative extends FrameHeader
{
    public FlowPerformative()
    {
        setType(encodeLong(19L));
        setFlags(192);
    }
}
