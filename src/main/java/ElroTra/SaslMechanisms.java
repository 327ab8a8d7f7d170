package ElroTra;

/**
 * The sasl-mechanisms performative.
 */
class SaslMechanisms extends FrameHeader
{
    public SaslMechanisms()
    {
        setType(encodeLong(64L));
        setFlags(192);
    }
}
