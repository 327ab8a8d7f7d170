package ElroTra;

/**
 * The disposition performative.
 */
class DispositionPerformative extends Performative
{
    public DispositionPerformative()
    {
        setType(encodeLong(21L));
        setFlags(192);
    }
}
