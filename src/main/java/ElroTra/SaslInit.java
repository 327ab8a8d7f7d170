/*
 * A sasl-init performative; the constructor sets its type and format code.
 */
package ElroTra;

/**
 * The sasl-init performative.
 */
class SaslInit extends Performative
{
    public SaslInit()
    {
        setType(encodeLong(65L));
        setFormatCode(192);
    }
}
