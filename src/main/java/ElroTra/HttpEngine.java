/*
 * Runs HTTP requests for a command-driven component and reports each step to a CommandEvents
 * listener. process and evaluate turn a typed request or a command line into a method and a target
 * for send. send builds the URL from the host, port, path and secure settings, adds default
 * credentials and retries failed I/O. exchange performs one round trip and passes the
 * certificates, status, headers, data chunks, progress and body text to the events. The setters
 * change the shared settings that later calls use.
 */
package ElroTra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The engine behind EventForwarder: an HTTP(S) client on the JDK. A command is
 * "METHOD URL" or "METHOD /path" (or a URL alone, for GET); a path goes to the set host,
 * port and path, over https when secure. The typed form is (0 GET, 1 POST, 2 PUT, 3 DELETE;
 * URL; body; user:password). The response's status, headers, blocks, progress and body go
 * to the events; evaluate returns the body.
 */
class HttpEngine {
    private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE" };

    private CommandEvents events;
    private Object owner;
    public boolean initializing;

    private boolean enabled;
    private int mode;
    private String user = "";
    private String password = "";
    private int port;
    private int options;
    private String host = "";
    private boolean secure;
    private String path = "";
    private String region = "";
    private int retryCount;
    private int timeout = 60;

    public HttpEngine(CommandEvents events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setMode(int mode) { this.mode = mode; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public void setPort(int port) { this.port = port; }
    public void setOptions(int options) { this.options = options; }
    public void setHost(String host) { this.host = host; }
    public void setSecure(boolean secure) { this.secure = secure; }
    public void setPath(String path) { this.path = path; }
    public void setRegion(String region) { this.region = region; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    public void setTimeout(int timeout) { this.timeout = timeout; }

    public void process(EngineRequest request) {
        if (request.text != null)
            evaluate(request.text);
        else
            send(METHODS[request.type], request.first, request.second, request.third);
    }

    public String evaluate(String command) {
        int space = command.indexOf(' ');
        // A command without a space is a URL or path fetched with GET; otherwise the first word,
        // upper-cased, is the method, so "get /x" sends GET to /x.
        if (space < 0)
            return send("GET", command, null, null);
        return send(command.substring(0, space).toUpperCase(), command.substring(space + 1).trim(), null, null);
    }

    private String send(String method, String target, String body, String credentials) {
        String url = target;
        if (target.startsWith("/") || !target.contains("://"))
            url = (secure ? "https://" : "http://") + host + (port > 0 ? ":" + port : "") + path
                    + (target.startsWith("/") || path.endsWith("/") ? "" : "/") + target;
        // Explicit credentials win; the configured user:password is used only when none were given
        // and a user is set.
        if ((credentials == null || credentials.length() == 0) && user.length() > 0)
            credentials = user + ":" + password;
        // There are retryCount + 1 attempts in all: with retryCount 2, attempts 0, 1 and 2 run and
        // the third IOException is thrown as a ParseException. ParseExceptions from exchange, such
        // as error statuses, are unchecked and end the loop at once.
        for (int attempt = 0;; attempt++) {
            try {
                return exchange(attempt, method, url, body, credentials);
            } catch (IOException e) {
                if (attempt >= retryCount)
                    throw new ParseException(e, 401, method + " " + url + " failed: " + e.getMessage());
            }
        }
    }

    private String exchange(int attempt, String method, String url, String body, String credentials) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        // timeout is in seconds, while the connection takes milliseconds.
        http.setConnectTimeout(timeout * 1000);
        http.setReadTimeout(timeout * 1000);
        if (credentials != null && credentials.length() > 0)
            http.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        events.onLog(attempt, method, url);
        if (body != null && body.length() > 0) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = http.getResponseCode();
        // The one-element array lets the certificate and progress handlers set stop[0], which ends
        // the body read early.
        boolean[] stop = { false };
        if (http instanceof HttpsURLConnection) {
            for (Certificate certificate : ((HttpsURLConnection) http).getServerCertificates()) {
                try {
                    X509Certificate x509 = (X509Certificate) certificate;
                    events.onCertificate(x509.getEncoded(), x509.getSubjectX500Principal().getName(),
                            x509.getIssuerX500Principal().getName(), http.getURL().getHost(), stop);
                } catch (Exception e) {
                    // Any failure here, including one thrown by onCertificate, becomes a
                    // ParseException with code 402.
                    throw new ParseException(e, 402, "Unreadable server certificate: " + e.getMessage());
                }
            }
        }
        events.onStatusChanged(status);
        events.onMessage(status, http.getResponseMessage());
        for (Map.Entry<String, List<String>> header : http.getHeaderFields().entrySet())
            if (header.getKey() != null)
                for (String value : header.getValue())
                    events.onHeader(header.getKey(), value);
        // Error statuses are read from the error stream, which may be null when there is no body.
        InputStream in = status >= 400 ? http.getErrorStream() : http.getInputStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            // getContentLength gives -1 when the length is unknown, and onProgress receives that
            // value unchanged.
            int length = http.getContentLength();
            try (InputStream stream = in) {
                for (int n; !stop[0] && (n = stream.read(buffer)) > 0;) {
                    received.write(buffer, 0, n);
                    // Each chunk is copied because the next read reuses the buffer.
                    events.onData(status, received.size(), n, Arrays.copyOf(buffer, n));
                    events.onProgress(received.size(), length, stop);
                }
            }
        }
        http.disconnect();
        String text = received.toString(StandardCharsets.UTF_8);
        // The body is decoded as UTF-8 whatever the response charset, and onText sees it even for
        // an error status.
        events.onText(text);
        if (status >= 400)
            throw new ParseException(status, method + " " + url + ": " + status + " " + http.getResponseMessage());
        return text;
    }
}
