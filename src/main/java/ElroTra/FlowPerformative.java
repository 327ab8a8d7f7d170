package ElroTra;

/**
 * The flow performative.
 */
class FlowPerformative extends Performative
{
    public FlowPerformative()
    {
        setType(encodeLong(19L));
        setFlags(192);
    }
}
