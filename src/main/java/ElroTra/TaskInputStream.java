package ElroTra;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input of a stream task; read errors come out unchecked.
 */
class TaskInputStream
  extends FilterInputStream
{
  public TaskInputStream(InputStream in)
  {
    super(in);
  }

  @Override
  public int read(byte[] buffer, int offset, int length)
  {
    try
    {
      return this.in.read(buffer, offset, length);
    }
    catch(IOException ex)
    {
      throw new RuntimeWrappedException(ex);
    }
  }
}
