package ElroTra;

// -------------------------------------------------------------------------------------------------
/**
 * Adapter class for parser.
 */
public class ReaderAdapter implements ReaderListener {
  private ReaderParser  parser = null;
  private ReaderCallback listener = null;

  // -----------------------------------------------------------------------------------------------
  /**
   * Creates a new parser adapter.
   */
  public ReaderAdapter() {
    this(null);
  }  

  // -----------------------------------------------------------------------------------------------
  /**
   * Creates a new parser adapter.
   * @param listener Callback listener.
   */
  public ReaderAdapter(ReaderCallback listener) {
    this(listener, null);
  } 

  // -----------------------------------------------------------------------------------------------
  /**
   * Creates a new parser adapter for further initialization.
   * @param listener Callback listener.
   */
  public ReaderAdapter(ReaderCallback listener, Object aContext) {
    this.listener = listener;

    // Setup runs with configuring set. A ParseException ends setup early and is discarded without
    // a report.
    try {
        // Create the parser
        parser = new ReaderParser(this, (aContext==null) ? this : aContext);
        parser.configuring = true;
        parser.setTracing(false);
        parser.setPrefix("");
        parser.setSuffix("");
        parser.setDelimiter("");
        parser.setTerminator("");
    } catch (ParseException e) {
      // Ignored
    }

    // Reset the status
    parser.configuring = false;
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Parses the specified string.
   */
  public String parse(String anInput) {
	try {
      // A checked ParseException surfaces as RuntimeWrappedException, keeping the original as its
      // cause.
      return parser.parse(anInput);
    } catch (ParseException e) { throw new RuntimeWrappedException(e); }
  }

  // -----------------------------------------------------------------------------------------------
  /**
   * Forwards the value to the callback.
   */
  @Override
  public void onValue(
    int aLine, String aVal, byte[] aValBytes) {
    // With no listener, values and positions are dropped without any error.
    if(listener != null) { listener.onValue(aLine, aVal, aValBytes); } 
  }

  // -----------------------------------------------------------------------------------------------
  /**
   * Forwards the position to the callback.
   */
  @Override
  public void onPosition(int aLine) {
    if(listener != null) { listener.onPosition(aLine); } 
  }  
}  // ReaderAdapter
