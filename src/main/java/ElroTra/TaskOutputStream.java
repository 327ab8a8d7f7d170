package ElroTra;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output of a stream task; write errors come out unchecked.
 */
class TaskOutputStream
  extends FilterOutputStream
{
  public TaskOutputStream(OutputStream out)
  {
    super(out);
  }

  @Override
  public void write(byte[] buffer, int offset, int length)
  {
    try
    {
      this.out.write(buffer, offset, length);
    }
    catch(IOException ex)
    {
      throw new RuntimeWrappedException(ex);
    }
  }
}
