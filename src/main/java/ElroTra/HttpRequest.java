package ElroTra;

import java.net.URI;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One HTTP request to a service: its URL and headers, which headers are
 * signed, where the error type and message are found in an error answer,
 * the error types that are retried and the handler that retries them.
 */
public class HttpRequest {
	private String url;
	private final Hashtable<String, String> headers = new Hashtable<String, String>();
	private final Vector<String> signedHeaders = new Vector<String>();
	private String messagePath;
	private String errorTypePath;
	private String[] errorCodes = new String[0];
	private ThrottleHandler handler;
	private int connectionIndex;
	private int timeout;

	public HttpRequest(int timeout) {
		this.timeout = timeout;
		signedHeaders.add("content-type");
		signedHeaders.add("host");
		signedHeaders.add("x-amz-date");
		signedHeaders.add("x-amz-target");
	}

	/** Sets the URL and the host header taken from it. */
	public void setUrl(String url) {
		this.url = url;
		URI uri = URI.create(url);
		String host = uri.getHost();
		if (uri.getPort() != -1)
			host += ":" + uri.getPort();
		headers.put("host", host);
	}

	public String getUrl() {
		return url;
	}

	/** The path of the URL, "/" when it has none. */
	public String getPath() {
		String path = URI.create(url).getRawPath();
		return path == null || path.length() == 0 ? "/" : path;
	}

	public void setHeader(String name, String value) {
		headers.put(name.toLowerCase(), value);
	}

	public void setContentType(String contentType) {
		setHeader("content-type", contentType);
	}

	public void setAuthorization(String authorization) {
		setHeader("authorization", authorization);
	}

	/** The names of the headers the signature covers. */
	public Vector<String> getSignedHeaders() {
		return signedHeaders;
	}

	/** The signed headers with their values. */
	public Hashtable<String, String> getHeaders() {
		Hashtable<String, String> signed = new Hashtable<String, String>();
		for (String name : signedHeaders)
			signed.put(name, headers.containsKey(name) ? headers.get(name) : "");
		return signed;
	}

	Hashtable<String, String> getAllHeaders() {
		return headers;
	}

	public void setMessagePath(String messagePath) {
		this.messagePath = messagePath;
	}

	public String getMessagePath() {
		return messagePath;
	}

	public void setErrorTypePath(String errorTypePath) {
		this.errorTypePath = errorTypePath;
	}

	public String getErrorTypePath() {
		return errorTypePath;
	}

	public void setErrorCodes(String[] errorCodes) {
		this.errorCodes = errorCodes;
	}

	public String[] getErrorCodes() {
		return errorCodes;
	}

	public void setHandler(ThrottleHandler handler) {
		this.handler = handler;
	}

	public ThrottleHandler getHandler() {
		return handler;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getConnectionIndex() {
		return connectionIndex;
	}

	public void setConnectionIndex(int connectionIndex) {
		this.connectionIndex = connectionIndex;
	}
}
