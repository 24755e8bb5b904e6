/*
 * Sends one HTTP request of any method through a single java.net.http client and returns the
 * status and the whole body as text in a Response. The client is built once with its connect
 * timeout and reused for every call. A status outside 2xx is not thrown here: callers check
 * Response.ok and may raise HttpException, an IOException that keeps the method, path and status.
 */
package com.liferay.forums.ai.summary;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Sends one request of any method and gives back its status and body as text.
 */
public class JsonHttp {

	public JsonHttp(Duration connectTimeout) {
		_httpClient = HttpClient.newBuilder(
		).connectTimeout(
			connectTimeout
		).build();
	}

	/**
	 * A null body sends none.
	 */
	public Response send(
			String method, String url, String authorization, String body,
			String contentType, Duration timeout)
		throws IOException, InterruptedException {

		HttpRequest httpRequest = HttpRequest.newBuilder(
			URI.create(url)
		).header(
			"Authorization", authorization
		).header(
			"Content-Type", contentType
		).method(
			method,
			(body == null) ? HttpRequest.BodyPublishers.noBody() :
				HttpRequest.BodyPublishers.ofString(body)
		).timeout(
			timeout
		).build();

		// send throws only on transport failure, timeout or interruption; any status, 404 or 500
		// included, comes back as a Response.
		HttpResponse<String> httpResponse = _httpClient.send(
			httpRequest, HttpResponse.BodyHandlers.ofString());

		return new Response(httpResponse.statusCode(), httpResponse.body());
	}

	public static class HttpException extends IOException {

		public HttpException(String method, String path, int status) {
			super(method + " " + path + " answered HTTP " + status);

			_status = status;
		}

		public int getStatus() {
			return _status;
		}

		private final int _status;

	}

	public record Response(int status, String body) {

		/**
		 * Only 200 to 299 pass, so 204 counts as success but a redirect does not; a client built
		 * without a redirect policy does not follow one either.
		 */
		public boolean ok() {
			return (status >= 200) && (status < 300);
		}

	}

	private final HttpClient _httpClient;

}
