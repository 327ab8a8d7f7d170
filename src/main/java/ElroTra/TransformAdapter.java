package ElroTra;

/**
* Adapter that configures a back-end transform engine and forwards calls to it.
* <br>
* <b>Callbacks:</b> This class is passed to the engine as an implementation of the
* <code>TransformHandler</code> interface.<br>
*/
public class TransformAdapter implements TransformHandler {

  /**
   * The back-end implementation
   */
  private TransformEngine delegate = null;
  private TransformListener listener = null;

  /**
   * Initializes a new instance of the <code>TransformAdapter</code> class.
   */
  public TransformAdapter() {
    // No listener and no explicit delegator.
    this(null);
  }

  /**
   * Initializes a new instance of the <code>TransformAdapter</code> class with a listener.
   * @param listener The listener of this adapter.
   */
  public TransformAdapter(final TransformListener listener) {
      this(listener, null);
  }
  /**
   * Initializes a new instance of the <code>TransformAdapter</code> class with an explicit delegator.
   * @param listener The listener of this adapter.
   * @param delegator The delegator through which the callbacks should be invoked.
   */
  public TransformAdapter(final TransformListener listener, final Object delegator) {
      this.listener = listener;
      try
      {
          // The engine invokes callbacks on delegator, or on this adapter when none is given.
          this.delegate = new TransformEngine(this, (delegator == null? this: delegator));
          // Defaults are set with configuring true: disabled, window 0, threshold 100, offset 0,
          // limit 16, empty data. A ParseException here is swallowed and skips the settings after
          // it; configuring is cleared either way.
          this.delegate.configuring = true;
          this.delegate.setEnabled(false);
          this.delegate.setWindow(0);
          this.delegate.setThreshold(100);
          this.delegate.setOffset(0);
          this.delegate.setLimit(16);
          this.delegate.setData(new byte[0]);
      }
      catch(ParseException e)
      {

      }
      this.delegate.configuring = false;
      
      
  }
  
  /**
   * Specifies the window size.
   * @param windowSize the window size.
   */
  public void setWindow(final int windowSize) {
    try {
          this.delegate.setWindow(windowSize);
      }
      catch (ParseException e)
      {
          // ParseException is rethrown unchecked, so setWindow, setLimit, transform and flush
          // declare no checked exceptions.
          throw new RuntimeWrappedException(e);
      }
  }
  
  
  /**
   * Returns the engine state as bytes.
   * @return the engine state as bytes.
   */
  public byte[] toBytes() {
      return this.delegate.toBytes();
  }    
  
  /**
   * Set the limit of the parsing.
   * @param maxNoParsed the maximum number of parsed items.
   */
  public void setLimit(final int maxNoParsed) {
      try {
          this.delegate.setLimit(maxNoParsed);
      }
      catch (ParseException e) {
          throw new RuntimeWrappedException(e);
      }
  }
  
  
  /**
   * Transforms the given text with the engine.
   * @param sentence the text to transform.
   * @return the transformed text.
   */
  public String transform(final String sentence) {
      try {
          return this.delegate.transform(sentence);
      }
      catch (ParseException e) {
          throw new RuntimeWrappedException(e);
      }
  }
  
  /**
   * Flushes the engine.
   */
  public void flush() {
      try {
      this.delegate.flush();
      }
      catch (ParseException e) {
          throw new RuntimeWrappedException(e);
      }
  } 
}
