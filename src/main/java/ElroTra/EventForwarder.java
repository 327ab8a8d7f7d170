package ElroTra;

/**
 * Wraps an HTTP engine and forwards its events to an optional listener.
 */
public class EventForwarder implements CommandEvents {
    private HttpEngine            engine   = null;
    /**
     * May be null. Every event is then dropped.
     */
    private CommandListener listener = null;
     
    /** Initializes a new instance of the <see cref="EventForwarder"/> class. */
    public EventForwarder() {
        this(null);
    }

    /**
     * Initializes a new instance of the <see cref="EventForwarder"/> class.
     * @param listener Provides an object that will receive all notifications from the engine.
     */
    public EventForwarder(CommandListener listener) {
        this(listener, null);
    }
    
    /**
     * Initializes a new instance of the <see cref="EventForwarder"/> class.
     * @param listener     Provides an object that will receiver all notifications from the engine.
     * @param commandOwner The owner passed to the engine; the forwarder itself is used when this is null.
     */
    public EventForwarder(CommandListener listener, Object commandOwner) {
        // store the listener.
        this.listener = listener;

        // create an engine object.
        try {
            // With no owner given, the forwarder itself is passed as owner.
            engine = new HttpEngine(this, ((commandOwner==null)?this:commandOwner));
            // Defaults are applied with initializing set. A ParseException from a setter is
            // swallowed and skips the remaining defaults, but initializing is still reset.
            engine.initializing = true;
            engine.setEnabled(false);
            engine.setMode(0);
            engine.setUser("");
            engine.setPassword("");
            engine.setPort(0);
            engine.setOptions(0);
            engine.setHost("");
            engine.setSecure(false);
            engine.setPath("");
            engine.setRegion("us");
            engine.setRetryCount(0);
            engine.setTimeout(60);
        }
        catch (ParseException pe) {}
        engine.initializing = false;
    }

    /**
     * Processes the command using the specified engine.
     * @param command The command to process.
     */
    public void sendCommand(String command) {
        try {
            // The checked ParseException is rethrown unchecked so callers need no throws clause.
            this.engine.process(new EngineRequest(command));
        }
        catch (ParseException e) {
            throw new RuntimeWrappedException(e);
        }
    }
    
    public void sendCommandWithArgs(int method, String url, String body, String credentials) {
        try {
            this.engine.process(new EngineRequest(method, url, body, credentials));
        }
        catch (ParseException e) {
            throw new RuntimeWrappedException(e);
        }
    }
    
    /**
     * Processes a string through the engine.
     * @param text The string to process.
     * @return The processed result.
     */
    public String evaluateString(String text) {
        try {
            return this.engine.evaluate(text);
        }
        catch (ParseException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------
    // Engine Overrides
    //

    @Override
    public void onStatusChanged(int status) {
        if (this.listener != null) this.listener.onStatusChanged(status);
    }
    
    @Override
    public void onMessage(int status, String reason) {
        if (this.listener != null) this.listener.onMessage(status, reason);
    }
    
    @Override
    public void onProgress(int received, int length, boolean[] stop) {
        // The stop array is passed through unchanged, so a value the listener writes into it
        // reaches the engine.
        if (this.listener != null) this.listener.onProgress(received, length, stop);
    }

    @Override
    public void onHeader(String name, String value) {
        if (this.listener != null) this.listener.onHeader(name, value);
    }

    @Override
    public void onLog(int attempt, String method, String url) {
        if (this.listener != null) this.listener.onLog(attempt, method, url);
    }

    @Override
    public void onRecord(int sourceToken, String file, String text, long lineNo, String errorClass, String errorSubclass, String message) {
        if (this.listener != null) this.listener.onRecord(sourceToken, file, text, lineNo, errorClass, errorSubclass, message);
    }

    @Override
    public void onCounters(int sourceToken, long loginAttempts, long loginExpiration, int loginFailedThreshold) {
        if (this.listener != null) this.listener.onCounters(sourceToken, loginAttempts, loginExpiration, loginFailedThreshold);
    }

    @Override
    public void onCertificate(byte[] certificate, String subject, String issuer, String host, boolean[] stop) {
        // Same as onProgress: whatever the listener writes into stop is seen by the engine.
        if (this.listener != null) this.listener.onCertificate(certificate, subject, issuer, host, stop);
    }

    @Override
    public void onText(String contents) {
        if (this.listener != null) this.listener.onText(contents);
    }
    
    @Override
    public void onStatusCleared(int i) {
        if (this.listener != null) this.listener.onStatusCleared(i);
    }

    @Override
    public void onData(int status, long received, int length, byte[] block) {
        if (this.listener != null) this.listener.onData(status, received, length, block);
    }
}
