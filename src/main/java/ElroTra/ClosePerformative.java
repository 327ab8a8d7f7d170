/*
 * Builds a close performative with its fixed type code and format code.
 */
package ElroTra;

/**
 * The close performative.
 */
class ClosePerformative extends Performative
{
    public ClosePerformative()
    {
        setType(encodeLong(24L));
        setFormatCode(192);
    }
}
