/*
 * A sasl-mechanisms performative; the constructor sets its type and format code.
 */
package ElroTra;

/**
 * The sasl-mechanisms performative.
 */
class SaslMechanisms extends Performative
{
    public SaslMechanisms()
    {
        setType(encodeLong(64L));
        setFormatCode(192);
    }
}
