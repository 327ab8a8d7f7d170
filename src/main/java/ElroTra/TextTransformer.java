/*
 * Wraps a TemplateEngine set up with empty template, byte, encoding and delimiter settings,
 * case-insensitive and not appending. transform passes text through the engine. Warning and
 * progress callbacks go to an optional event sink.
 */
package ElroTra;

/**
 * Text transformer
 */
public class TextTransformer implements TransformCallback {

/**
 * Initialize text transformer
 */
    public TextTransformer(){
       this( null );
    }

/**
 * Initialize text transformer
 *
 * @param eventSink   custom sink for events
 */
    public TextTransformer(TransformEventSink eventSink)
    {
       this( eventSink,null);
    }

/**
 * Initialize text transformer
 */
    public TextTransformer(TransformEventSink eventSink, Object owner)
    {
    this.listener = eventSink;
      try
      {
         // The engine reports back to this object; the owner defaults to this when none is given.
         engine = new TemplateEngine(this, (owner == null) ? this : owner);
         // configuring stays true during setup and is cleared at the end even if a setter throws
         // ParseException.
         engine.configuring = true;
          engine.setVerbose(false);
          engine.setTemplate("");
          engine.setHeaderBytes(new byte[0]);
          engine.setInputBytes(new byte[0]); 
          engine.setOutputBytes(new byte[0]); 
         engine.setEncoding("");
         engine.setDelimiter("");
        engine.setCaseSensitive(false);
        engine.setAppend(false); 
       }
       catch(ParseException Ex)
       {
          // Setup errors are ignored.
      }
      engine.configuring = false;
   }

/**
 * Transform the text
 *
 * @param  text    text to transform
 * @return    transformed text
 */
    public String transform(String text){
   try
   {
      return engine.transform(text);
   }
   catch(ParseException Ex)
   {
      // Parse errors come out as an unchecked exception, so callers need no throws clause.
      throw new RuntimeWrappedException(Ex);
   }
}

    // TransformCallback implementation

    @Override
    public void onWarning(int code, String text)
    {
        // Without a sink, events are dropped.
        if(listener == null)
            return;
        listener.onWarning(code, text);
  }

    @Override
    public void onProgress(long srcProcessed, int percOutputSize)
    {
        if(listener == null)
            return;
        listener.onProgress(srcProcessed, percOutputSize);
    }

    private TemplateEngine engine = null;
    private TransformEventSink listener = null;
}
