package ElroTra;

/**
 * The AMQP session that carries a message or a link: its name, whether it is
 * open, and what is left of its outgoing window.
 */
public class MessageSession
{
  private String name;
  private boolean open = true;
  private long remainingWindow;

  public MessageSession(String name, long outgoingWindow)
  {
    this.name = name;
    this.remainingWindow = outgoingWindow;
  }

  public String getName()
  {
    return this.name;
  }

  public boolean isOpen()
  {
    return this.open;
  }

  public long getRemainingWindow()
  {
    return this.remainingWindow;
  }
}
