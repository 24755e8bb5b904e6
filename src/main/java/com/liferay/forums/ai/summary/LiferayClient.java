/*
 * Spring component for JSON calls to the Liferay REST API at the configured base URL. Every
 * request fetches a bearer token from the OAuth2 token manager and is sent through one shared
 * JsonHttp with a 30 second duration. Any response that is not ok becomes a
 * JsonHttp.HttpException. getAll walks paged collections and merges their items.
 */
package com.liferay.forums.ai.summary;

import com.liferay.client.extension.util.spring.boot3.client.LiferayOAuth2AccessTokenManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LiferayClient {

	public void delete(String path) throws Exception {
		JsonHttp.Response response = _send("DELETE", path, null);

		_check("DELETE", path, response);
	}

	public JSONObject get(String path) throws Exception {
		JsonHttp.Response response = _send("GET", path, null);

		_check("GET", path, response);

		return new JSONObject(response.body());
	}

	public JSONArray getAll(String path) throws Exception {
		JSONArray items = new JSONArray();

		for (int page = 1;; page++) {
			// The paging parameters are joined with "&" when the path already has a query,
			// otherwise with "?".
			JSONObject body = get(
				path + (path.contains("?") ? "&" : "?") + "page=" + page +
					"&pageSize=200");

			JSONArray pageItems = body.optJSONArray("items");

			if (pageItems != null) {
				pageItems.forEach(items::put);
			}

			// The loop stops at lastPage; when the body has no lastPage, the default of 1 stops it
			// after the first request.
			if (page >= body.optInt("lastPage", 1)) {
				break;
			}
		}

		return items;
	}

	public JSONObject patch(String path, Object body) throws Exception {
		return _sendJSON("PATCH", path, body);
	}

	public JSONObject post(String path, Object body) throws Exception {
		return _sendJSON("POST", path, body);
	}

	public JSONObject put(String path, Object body) throws Exception {
		return _sendJSON("PUT", path, body);
	}

	/**
	 * URLEncoder applies form encoding, so a space becomes "+".
	 */
	public static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private JSONObject _sendJSON(String method, String path, Object body)
		throws Exception {

		// body must be non-null; it is sent as its toString form, which is JSON text for org.json
		// objects and arrays.
		JsonHttp.Response response = _send(method, path, body.toString());

		_check(method, path, response);

		// An empty or whitespace-only response body gives an empty object instead of a parse
		// failure.
		return response.body().isBlank()
			? new JSONObject() : new JSONObject(response.body());
	}

	private void _check(
			String method, String path, JsonHttp.Response response)
		throws IOException {

		if (!response.ok()) {
			throw new JsonHttp.HttpException(method, path, response.status());
		}
	}

	private JsonHttp.Response _send(String method, String path, String body)
		throws Exception {

		// The token is looked up by this registration name on each call rather than being cached
		// here.
		String token = _liferayOAuth2AccessTokenManager.getTokenValue(
			"liferay-forums-ai-summary-etc-spring-boot-oahs");

		return _jsonHttp.send(
			method, _baseURL + path, "Bearer " + token, body,
			"application/json", Duration.ofSeconds(30));
	}

	@Value("${liferay.api.base.url}")
	private String _baseURL;

	private final JsonHttp _jsonHttp = new JsonHttp(Duration.ofSeconds(10));

	@Autowired
	private LiferayOAuth2AccessTokenManager _liferayOAuth2AccessTokenManager;

}
