package ElroTra;

/**
 * Byte buffer that collects the bytes of a message and then reads them back.
 */
class PacketBuffer extends BinaryStream
{
  public void append(byte[] bytes)
  {
    writeBytes(bytes);
  }

  public void rewind()
  {
    position = 0;
  }

  public int remaining()
  {
    return available();
  }
}
