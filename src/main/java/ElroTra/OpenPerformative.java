/*
 * Sets the open performative's type to encoded 16 and its format code to 192.
 */
package ElroTra;

/**
 * The open performative.
 */
class OpenPerformative extends Performative
{
    public OpenPerformative()
    {
        setType(encodeLong(16L));
        setFormatCode(192);
    }
}
