package ElroTra;

/** The events a HttpEngine reports to its owner. */
public interface CommandEvents {
    /** The response's status code. */
    void onStatusChanged(int status);

    /** The status code and its reason text. */
    void onMessage(int status, String reason);

    /** Bytes read so far and the length announced (-1 when none); stop[0] ends the reading. */
    void onProgress(int received, int length, boolean[] stop);

    /** One response header. */
    void onHeader(String name, String value);

    /** A request sent: attempt, method, URL. */
    void onLog(int attempt, String method, String url);

    /**
     * A record for a source token: file, text, line number, error class and subclass, and message.
     */
    void onRecord(int sourceToken, String file, String text, long lineNo, String errorClass, String errorSubclass, String message);

    /**
     * Counters for a source token: login attempts, login expiration and the failed-login
     * threshold.
     */
    void onCounters(int sourceToken, long loginAttempts, long loginExpiration, int loginFailedThreshold);

    /** The server's certificate over TLS: its bytes, subject, issuer, host; stop[0] ends the reading. */
    void onCertificate(byte[] certificate, String subject, String issuer, String host, boolean[] stop);

    /** The whole response body as text. */
    void onText(String contents);

    void onStatusCleared(int i);

    /** A block of the body: status code, bytes so far, block length, the block. */
    void onData(int status, long received, int length, byte[] block);
}
