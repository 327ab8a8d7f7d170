package ElroTra;

/**
 * The performative of a frame: a described list.
 */
class Performative extends BaseRecord
{
    /**
     * Contains the time the performative was decoded.
     */
    private long timestamp;

    /**
     * The timestamp is taken after the base decode returns. If that decode throws, the previous
     * timestamp stays.
     */
    @Override
    public void decode(BinaryStream istrm)
    {
        super.decode(istrm);
        timestamp = System.currentTimeMillis();
    }

    public Long getType()
    {
        return getDescriptorCode();
    }

    public byte[] toBytes()
    {
        return encode();
    }

    public long getTimestamp()
    {
        return timestamp;
    }
}
