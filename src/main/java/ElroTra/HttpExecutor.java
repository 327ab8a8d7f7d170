/*
 * Sends a request through HttpURLConnection, looping for as long as the request's ThrottleHandler
 * asks for a retry. A 2xx body streams into the caller's handler. Any other status has its body
 * parsed by a separate ResponseParser, and the error paths set on the HttpRequest pick the type
 * and message out of it.
 */
package ElroTra;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends an HttpRequest with its body and streams the answer into the JSON
 * handler. An answer that is not 2xx becomes a ServiceException with the
 * error type and message read from the request's error paths (its code is
 * the HTTP status); throttling errors are
 * first retried through the request's ThrottleHandler.
 */
public class HttpExecutor {
	private final HttpRequest request;
	private final JsonInputHandler handler;
	private String body = "";

	public HttpExecutor(HttpRequest request, JsonInputHandler handler) {
		this.request = request;
		this.handler = handler;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void execute(String method) throws ServiceException {
		// The attempt number starts at 1 and goes to the ThrottleHandler, which alone decides when
		// the loop stops retrying.
		for (int attempt = 1; ; attempt++) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
				connection.setRequestMethod(method.toUpperCase());
				// The timeout is multiplied by 1000 because both timeouts take milliseconds, so a
				// timeout of 30 waits 30 seconds.
				connection.setConnectTimeout(request.getTimeout() * 1000);
				connection.setReadTimeout(request.getTimeout() * 1000);
				// The "host" header is skipped because HttpURLConnection sets the Host header from
				// the URL itself.
				for (Map.Entry<String, String> header : request.getAllHeaders().entrySet())
					if (!header.getKey().equals("host"))
						connection.setRequestProperty(header.getKey(), header.getValue());
				byte[] payload = body.getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(payload);
				}

				int status = connection.getResponseCode();
				if (status / 100 == 2) {
					read(connection.getInputStream(), handler);
					return;
				}

				ResponseParser error = new ResponseParser(null);
				String type = null;
				String message = null;
				// An error body that is missing or is not JSON leaves type and message null, and
				// the status line then supplies the message.
				try {
					read(connection.getErrorStream(), error);
					type = error.getDocument().getValue(ResponseParser.toDottedPath(request.getErrorTypePath()));
					message = error.getDocument().getValue(ResponseParser.toDottedPath(request.getMessagePath()));
				} catch (Exception e) {
					// not a JSON error: the status line tells it
				}
				if (request.getHandler() != null && request.getHandler().retry(type, attempt))
					continue;
				// For example, a 503 with no message in its body and the reason "Service
				// Unavailable" gives the text "503 Service Unavailable".
				if (ConfigUtils.isEmpty(message))
					message = status + " " + connection.getResponseMessage();
				throw new ServiceException(new ErrorMessage.Builder()
						.code(status)
						.message("{0}", message)
						.property("exception.type", type == null ? "" : type)
						.build());
			} catch (DriverException e) {
				// A DriverException is rethrown untouched. Other failures, such as I/O errors, are
				// wrapped in a ServiceException that keeps the cause.
				throw e;
			} catch (Exception e) {
				throw new ServiceException(new ErrorMessage.Builder()
						.code(327685)
						.message("{0}", ConfigUtils.getMessage(e))
						.build(), e);
			}
		}
	}

	private static void read(InputStream stream, JsonInputHandler handler) throws Exception {
		// getErrorStream can return null, and in that case the handler is neither fed nor closed.
		if (stream == null)
			return;
		try (Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			char[] buffer = new char[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				if (handler != null)
					handler.handleCharacters(buffer, 0, n);
		}
		if (handler != null)
			handler.close();
	}
}
