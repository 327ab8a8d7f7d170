package ElroTra;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Receive queue: bytes are written at the end and cut from the front.
 */
class ByteQueue extends ByteArrayOutputStream
{
    public byte[] peek(int offset, int length)
    {
        return Arrays.copyOfRange(buf, offset, offset + length);
    }

    public void remove(int offset, int length)
    {
        System.arraycopy(buf, offset + length, buf, offset, count - offset - length);
        count -= length;
    }
}
