/*
 * Adapts a ScriptParser to callers: it builds the parser with itself as the event sink, evaluates
 * expressions through process, and forwards each parser event or output to an optional
 * ScriptEventHandler. Without a handler, events and output are dropped.
 */
package ElroTra;

/**
 * Wraps the parser class and forwards its events.
 */
public class ParserWrapper implements ScriptEvents
{
  private ScriptParser parser = null;
  private ScriptEventHandler listener = null;
  /**
   * Default constructor
   */
  public ParserWrapper()
  {
    this(null);
  }
  /**
   * Constructor
   */
  public ParserWrapper(ScriptEventHandler listener)
  {
    this(listener, null);
  }
  
  /**
   * When no parent is given, the wrapper itself is passed to the parser as parent as well as event
   * sink.
   */
  public ParserWrapper(ScriptEventHandler listener, Object parent)
  {
    this.listener = listener;

    try
    {
      parser = new ScriptParser(this, parent == null ? this :parent);
      // The initializing flag stays true while the defaults below are set and is cleared after the
      // try block, whether or not setup succeeded.
      parser.initializing = true;

      parser.setEnabled(false);
      parser.setInput("");
      parser.setInputBytes(new byte[0]);
      parser.setOutput("");
      parser.setPrefix("");
      parser.setStatus("ok");
      parser.setOutputBytes(new byte[0]);
      parser.setSeparator("");
      // A ParseException during setup is swallowed, leaving the parser with whatever defaults were
      // applied before it.
      parser.setSuffix("");
    }
    catch(ParseException pe)
    {

    }
    parser.initializing = false;
  }
  /**
   * Process request
   * @param expression
   */
  public String process(String expression)
  {
    try
    {
      return parser.evaluate(expression);
    }
    catch(ParseException pe)
    {
      // The checked ParseException is rethrown as an unchecked RuntimeWrappedException, so callers
      // of process need not declare it.
      throw new RuntimeWrappedException(pe);
    }
  }
  /**
   * Event handler
   * @param type
   * @param id
   */
  @Override
  public void onEvent(int type, String id)
  {
    if(listener!=null)
    {
      listener.onEvent(type, id);
    }
  }
  /**
   * Output handler
   * @param type
   * @param data
   */
  @Override
  public void onOutput(String type, byte[] data)
  {
    if(listener!=null)
    {
      listener.onOutput(type, data);
    }
  }
}
