package ElroTra;

/**
 * Wraps a parser and forwards its events to an optional listener.
 */
public class EventForwarder implements CommandEvents {
    private CommandParser            parser   = null;
    private CommandListener listener = null;
     
    /** Initializes a new instance of the <see cref="EventForwarder"/> class. */
    public EventForwarder() {
        this(null);
    }

    /**
     * Initializes a new instance of the <see cref="EventForwarder"/> class.
     * @param listener Provides an object that will receive all notifications from the parser.
     */
    public EventForwarder(CommandListener listener) {
        this(listener, null);
    }
    
    /**
     * Initializes a new instance of the <see cref="EventForwarder"/> class.
     * @param listener     Provides an object that will receiver all notifications from the parser.
     * @param commandOwner The owner passed to the parser; the forwarder itself is used when this is null.
     */
    public EventForwarder(CommandListener listener, Object commandOwner) {
        // store the listener.
        this.listener = listener;

        // create a parser object.
        try {
            parser = new CommandParser(this, ((commandOwner==null)?this:commandOwner));
            parser.initializing = true;
            parser.setEnabled(false);
            parser.setMode(0);
            parser.setUser("");
            parser.setPassword("");
            parser.setPort(0);
            parser.setOptions(0);
            parser.setHost("");
            parser.setSecure(false);
            parser.setPath("");
            parser.setRegion("us");
            parser.setRetryCount(0);
            parser.setTimeout(60);
        }
        catch (ParseException pe) {}
        parser.initializing = false;
    }

    /**
     * Processes the command using the specified parser.
     * @param command The command to process.
     */
    public void sendCommand(String command) {
        try {
            this.parser.process(new SqlRequest(command));
        }
        catch (ParseException e) {
            throw new RuntimeWrappedException(e);
        }
    }
    
    public void sendCommandWithArgs(int method, String url, String body, String credentials) {
        try {
            this.parser.process(new SqlRequest(method, url, body, credentials));
        }
        catch (ParseException e) {
            throw new RuntimeWrappedException(e);
        }
    }
    
    /**
     * Processes a string through the parser.
     * @param text The string to process.
     * @return The processed result.
     */
    public String evaluateString(String text) {
        try {
            return this.parser.evaluate(text);
        }
        catch (ParseException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------
    // Parser Overrides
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
