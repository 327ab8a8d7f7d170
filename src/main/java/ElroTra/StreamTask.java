package ElroTra;

import java.util.Vector;

/**
 * A step of a stream pipeline, reading its numbered input streams and
 * writing its numbered output streams.
 */
abstract class StreamTask
{
  private Vector inputs = new Vector();
  private Vector outputs = new Vector();
  /**
   * Flags of the step
   */
  protected long flags;

  public StreamTask(long flags)
  {
    this.flags = flags;
  }

  public void addInputStream(TaskInputStream stream)
  {
    this.inputs.add(stream);
  }

  public void addOutputStream(TaskOutputStream stream)
  {
    this.outputs.add(stream);
  }

  public TaskInputStream getInputStream(int index)
  {
    return (TaskInputStream)this.inputs.get(index);
  }

  public TaskOutputStream getOutputStream(int index)
  {
    return (TaskOutputStream)this.outputs.get(index);
  }

  /**
   * Perform operation
   * @throws ParseException
   */
  public abstract void perform()
    throws ParseException;
}
