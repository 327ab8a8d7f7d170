package ElroTra;

/**
 * Adapter class for parser.
 */
public class ParserAdapter implements TokenEvents {
    private TokenParser parser = null;
    private TokenListener callback = null;

    /**
     * Creates a new parser adapter.
     */
    public ParserAdapter() {
        this(null);
    }

    /**
     * Creates a new parser adapter.
     * @param listener Callback listener.
     */
    public ParserAdapter(TokenListener listener) {
        this(listener, null);
    }


    /**
     * Creates a new parser adapter for further initialization.
     * @param listener Callback listener.
     */
    public ParserAdapter(TokenListener listener, Object aContext) {
        callback = listener;

        // Setup runs with configuring set. A ParseException ends setup early and is discarded.
        try {
            // Create the parser
            parser = new TokenParser(this, (aContext==null) ? this : aContext);
            parser.configuring = true;
            parser.setTracing(false);
            parser.setInitialState(0);
            parser.setSuffix("");
        } catch (ParseException e) {
            // Ignored
        }

        // Reset the status
        parser.configuring = false;
    }

    /**
     * Parses the specified string.
     */
    public String parse(String anInput) {
        try {
            // ParseException is rethrown unchecked as RuntimeWrappedException, so callers need no
            // throws clause.
            return parser.parse(anInput);
        } catch (ParseException e) { throw new RuntimeWrappedException(e); }
    }

    /**
     * Forwards the line and text to the callback.
     */
    @Override
    public void onText(int aLine, String aText) {
        // With no listener, events are dropped without any error. The same holds for onBytes and
        // onError.
        if(callback != null) { callback.onText(aLine, aText); }
    }

    /**
     * Forwards the bytes to the callback.
     */
    @Override
    public void onBytes(byte[] aBytes) {
        if(callback != null) { callback.onBytes(aBytes); }
    }

    /**
     * Forwards the error information to the callback.
     */
    @Override
    public void onError(
        int aLine, String aToken, int aTokenImgAdjust, String aSource, String anErrorClass, String anErrorMessage, int anErrorCol)
    {
        if(callback != null) {
            callback.onError(aLine, aToken, aTokenImgAdjust, aSource, anErrorClass, anErrorMessage, anErrorCol);
        }
    }

}  // ParserAdapter
