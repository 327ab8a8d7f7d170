package ElroTra;

class ByteUtils
{
    /**
     * Reads a big-endian integer of the given number of bytes.
     */
    public static int toInt(byte[] data, int offset, int count)
    {
        int value = 0;
        for (int i = 0; i < count; i++)
        {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
