package ElroTra;

/**
 * The bytes of one received transfer of a message.
 */
public class MessageRecord
{
  private byte[] bytes;

  public MessageRecord(byte[] bytes)
  {
    this.bytes = bytes;
  }

  public byte[] getBytes()
  {
    return this.bytes;
  }
}
