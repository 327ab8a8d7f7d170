package ElroTra;

/**
 * The sasl-outcome performative.
 */
class SaslOutcome extends FrameHeader
{
    public SaslOutcome()
    {
        setType(encodeLong(68L));
        setFlags(192);
    }
}
