package ElroTra;

/** The events a CommandParser reports to its owner. */
public interface CommandEvents {
    /** The response's status code. */
    void onStatusChanged(int level);

    /** The status code and its reason text. */
    void onMessage(int token, String token2text);

    /** Bytes read so far and the length announced (-1 when none); stop[0] ends the reading. */
    void onProgress(int sourceToken, int target, boolean[] stop);

    /** One response header. */
    void onHeader(String tableName, String path);

    /** A request sent: attempt, method, URL. */
    void onLog(int token, String sourceFile, String text);

    void onRecord(int sourceToken, String file, String text, long lineNo, String errorClass, String errorSubclass, String message);

    void onCounters(int sourceToken, long loginAttempts, long loginExpiration, int loginFailedThreshold);

    /** The server's certificate over TLS: its bytes, subject, issuer, host; stop[0] ends the reading. */
    void onCertificate(byte[] bytes, String user, String domain, String address, boolean[] stop);

    /** The whole response body as text. */
    void onText(String contents);

    void onStatusCleared(int i);

    /** A block of the body: status code, bytes so far, block length, the block. */
    void onData(int sourceToken, long commandId, int skippedToken, byte[] contents);
}
