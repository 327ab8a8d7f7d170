/*
 * Sets the descriptor type to the encoded long 19 and the format code to 192.
 */
package ElroTra;

/**
 * The flow performative.
 */
class FlowPerformative extends Performative
{
    public FlowPerformative()
    {
        setType(encodeLong(19L));
        setFormatCode(192);
    }
}
