package ElroTra;

/**
* Adapter that configures a back-end writer engine and forwards its callbacks to a listener.
* <br/>
* <b>Callbacks:</b> This class routes the callbacks of the <code>WriterCallbacks</code> interface
* to the listener provided in the class constructor.<br/>
*/
public class WriterAdapter implements WriterCallbacks {

  
  /**
   * The back-end implementation
   */
  private WriterEngine delegate = null;
  /**
   * May be null; every callback then returns without doing anything.
   */
  private WriterListener listener = null;

  /**
   * Initializes a new instance of the <code>WriterAdapter</code> class.
   */
  public WriterAdapter() {
    // With no listener, all callbacks are dropped.
    this(null);
  }

  /**
   * Initializes a new instance of the <code>WriterAdapter</code> class with a custom listener.
   * @param listener The listener through which to receive callbacks from the class.
   */
  public WriterAdapter(final WriterListener listener) {
      this(listener, null);
  }
  /**
   * Initializes a new instance of the <code>WriterAdapter</code> class with an explicit delegator.
   * @param listener The listener through which to receive callbacks from the class.
   * @param delegator The delegator through which the callbacks should be invoked.
   */
  public WriterAdapter(final WriterListener listener, final Object delegator) {
      this.listener = listener;
      try
      {
          // Engine callbacks go to delegator, or to this adapter when it is null.
          this.delegate = new WriterEngine(this, (delegator == null? this: delegator));
          // Defaults are applied with configuring true: disabled, mode 0, not strict, indent 0,
          // not compact. A ParseException is swallowed and skips the remaining settings.
          this.delegate.configuring = true;
          this.delegate.setEnabled(false);
          this.delegate.setMode(0);
          this.delegate.setStrict(false);
          this.delegate.setIndent(0);
          this.delegate.setCompact(false);
      }
      catch(ParseException e)
      {

      }
      // Cleared even when a setting above failed.
      this.delegate.configuring = false;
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
          // The checked ParseException is rethrown as RuntimeWrappedException, so callers need no
          // throws clause.
          throw new RuntimeWrappedException(e);
      }
  }

    @Override
    public void onBoolean(final java.lang.String key, final boolean val) {
        // Each callback forwards its arguments unchanged, arrays included, and only when a
        // listener is set.
        if (this.listener != null)
        {
            this.listener.onBoolean(key, val);
        }
    }

    @Override
    public void onBooleans(final java.lang.String key, final boolean[] val) {
        if (this.listener != null)
        {
            this.listener.onBooleans(key, val);
        }
    }

    @Override
    public void onElementValue(final java.lang.String key, final int depth, final java.lang.String val) {
        if (this.listener != null)
        {
            this.listener.onElementValue(key, depth, val);
        }
    }

    @Override
    public void onElementFlags(final java.lang.String key, final int elid, final boolean[] val) {
        if (this.listener != null)
        {
            this.listener.onElementFlags(key, elid, val);
        }
    }

    @Override
    public void onElementStart(final java.lang.String key, final int depth, final java.lang.String val) {
        if (this.listener != null)
        {
            this.listener.onElementStart(key, depth, val);
        }
    }

    @Override
    public void onMessage(final java.lang.String val) {
        if (this.listener != null)
        {
            this.listener.onMessage(val);
        }
    }

    @Override
    public void onElementEnd(final java.lang.String key, final int depth, final java.lang.String val) {
        if (this.listener != null)
        {
            this.listener.onElementEnd(key, depth, val);
        }        
    }

    @Override
    public void onElementAlternate(final java.lang.String key, final int elid, final java.lang.String alt_tag, final java.lang.String val) {
        if (this.listener != null)
        {
            this.listener.onElementAlternate(key, elid, alt_tag, val);
        }
    }

    @Override
    public void onData(final java.lang.String key, final byte[] val, final java.lang.String start, final java.lang.String end, final java.lang.String orig, final boolean[] types) {
        if (this.listener != null)
        {
            this.listener.onData(key, val, start, end, orig, types);
        }
    }

    @Override
    public void onTerms(final java.lang.String key, final java.lang.String boundstr, final java.lang.String boundend, final int[] ids, final java.lang.String[] startbinterms, final java.lang.String[] srcterms, final java.lang.String[] endbinterms) {
        if (this.listener != null)
        {
            this.listener.onTerms(key, boundstr, boundend, ids, startbinterms, srcterms, endbinterms);
        }
    }
    
    @Override
    public void onValue(final java.lang.String key, final java.lang.String val) {
        if (this.listener != null)
        {
            this.listener.onValue(key, val);
        }
    }

    @Override
    public void onStatus(final java.lang.String val) {
        if (this.listener != null)
        {
            this.listener.onStatus(val);
        }        
    }

    @Override
    public void onHandle(final java.lang.String key, final long handle, final byte[] p) {
        if (this.listener != null)
        {
            this.listener.onHandle(key, handle, p);
        }        
    }
}
