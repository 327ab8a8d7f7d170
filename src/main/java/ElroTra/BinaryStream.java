/*
 * Big-endian reader and writer over one array. A stream built from an array reads from position up
 * to length, and throws ParseException 601 when a read would pass the end. An empty stream appends
 * at length and grows its array as needed. toByteArray returns only the first length bytes.
 */
package ElroTra;

/**
 * Big-endian byte stream: reads from a buffer, or writes into a growing one.
 */
class BinaryStream
{
    /**
     * Contains the bytes.
     */
    private byte[] data;

    /**
     * Contains the number of valid bytes.
     */
    public int length;

    /**
     * Contains the read position.
     */
    public int position;

    /**
     * Initializes an empty stream for writing.
     */
    public BinaryStream()
    {
        data = new byte[64];
    }

    /**
     * Initializes a stream that reads the specified data.
     */
    public BinaryStream(byte[] data)
    {
        this.data = data;
        length = data.length;
    }

    public int available()
    {
        return length - position;
    }

    public int readByte()
    {
        // The byte is sign-extended, so 0xFF reads as -1.
        return readBytes(1)[0];
    }

    public int readShort()
    {
        // The cast to short sign-extends, so the bytes FF FE read as -2.
        return (short) ByteUtils.toInt(readBytes(2), 0, 2);
    }

    public int readInt()
    {
        return ByteUtils.toInt(readBytes(4), 0, 4);
    }

    public byte[] readBytes(int count)
    {
        // A negative or too-large count is rejected before any copy, and position is left
        // unchanged.
        if (count < 0 || count > available())
        {
            throw new ParseException(601, "Malformed data.");
        }
        byte[] result = new byte[count];
        System.arraycopy(data, position, result, 0, count);
        position += count;
        return result;
    }

    public void writeByte(int value)
    {
        writeBytes(new byte[] { (byte) value });
    }

    public void writeShort(int value)
    {
        writeBytes(new byte[] { (byte) (value >> 8), (byte) value });
    }

    public void writeInt(int value)
    {
        // Four zero bytes are reserved first so that growth is handled by writeBytes; the value is
        // then filled in place.
        writeBytes(new byte[4]);
        writeIntAt(length - 4, value);
    }

    /**
     * Overwrites four bytes at offset, for example to patch a length written earlier. Only the low
     * 32 bits of value are stored, and offset is not checked against length.
     */
    public void writeIntAt(int offset, long value)
    {
        for (int i = 0; i < 4; i++)
        {
            data[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    public void writeBytes(byte[] bytes)
    {
        if (length + bytes.length > data.length)
        {
            // The array at least doubles. For example, a 64-byte array holding 60 bytes that needs
            // 10 more grows to 128; a single larger write grows it exactly to fit.
            byte[] grown = new byte[Math.max(data.length * 2, length + bytes.length)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
    }

    public byte[] toByteArray()
    {
        byte[] result = new byte[length];
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }
}
