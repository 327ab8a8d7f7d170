/*
 * Copies everything from the task's first input stream to its first output stream in 4096-byte
 * chunks.
 */
package ElroTra;

class StreamCopier
  extends StreamTask
{
  public StreamCopier()
  {
    super(0L);
  }

  /**
   * Perform operation
   * @throws ParseException
   */
  @Override
  public void perform()
    throws ParseException
  {
    TaskInputStream inputStream = getInputStream(0);
    TaskOutputStream outputStream = this.getOutputStream(0);

    int bufferLen = 4096;
    byte[] buffer = new byte[bufferLen];
    int readBytes = 0;

    // The loop stops on the first read that returns zero or less, so a read of zero bytes also
    // ends the copy.
    while((readBytes = inputStream.read(buffer, 0, bufferLen)) > 0)
    {
      outputStream.write(buffer, 0, readBytes);
    }
  }
}
