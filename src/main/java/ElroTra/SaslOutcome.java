/*
 * A sasl-outcome performative; the constructor sets its type and format code.
 */
package ElroTra;

/**
 * The sasl-outcome performative.
 */
class SaslOutcome extends Performative
{
    public SaslOutcome()
    {
        setType(encodeLong(68L));
        setFormatCode(192);
    }
}
