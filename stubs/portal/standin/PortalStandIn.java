/**
 * A stand-in for the portal, for tests and manual runs, not a rebuild of it: it serves only the
 * headless REST calls that the service makes, keeps all data in memory, and plays each workflow
 * by posting a made-up agent answer to the service's workflow action URL. Its arguments are the
 * seed file and the port.
 */

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalStandIn implements HttpHandler {

	public static void main(String[] args) throws Exception {
		start(
			new JSONObject(Files.readString(Path.of(args[0]))),
			Integer.parseInt(args[1]));
	}

	/**
	 * Port 0 takes a free port.
	 */
	public static PortalStandIn start(JSONObject seed, int port)
		throws IOException {

		PortalStandIn portalStandIn = new PortalStandIn();

		portalStandIn.load(seed);

		portalStandIn._httpServer = HttpServer.create(
			new InetSocketAddress("localhost", port), 0);

		portalStandIn._httpServer.createContext("/", portalStandIn);
		portalStandIn._httpServer.setExecutor(Executors.newCachedThreadPool());
		portalStandIn._httpServer.start();

		return portalStandIn;
	}

	public int getPort() {
		return _httpServer.getAddress().getPort();
	}

	/**
	 * The submitted workflow instances that were not deleted, by id.
	 */
	public synchronized Map<Long, JSONObject> getWorkflowInstances() {
		return new HashMap<>(_workflowInstances);
	}

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		Object answer;

		try {
			answer = _answer(
				httpExchange.getRequestMethod(),
				httpExchange.getRequestURI().getPath(),
				_parse(httpExchange.getRequestURI().getRawQuery()),
				httpExchange.getRequestHeaders().getFirst("Authorization"),
				new String(
					httpExchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
		}
		catch (Exception exception) {
			exception.printStackTrace();

			answer = 500;
		}

		// Error statuses go out with no body at all, while the portal's headless APIs answer
		// errors with a JSON body.
		if (answer instanceof Integer status) {
			httpExchange.sendResponseHeaders(status, -1);
		}
		else {
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);

			httpExchange.getResponseHeaders().set(
				"Content-Type", "application/json");
			httpExchange.sendResponseHeaders(200, bytes.length);
			httpExchange.getResponseBody().write(bytes);
		}

		httpExchange.close();
	}

	/**
	 * Replaces all data, but the tokens given out, with a copy of the seed's.
	 */
	public synchronized void load(JSONObject seed) {
		_seed = new JSONObject(seed.toString());

		_objects.clear();
		_permissions.clear();
		_workflowInstances.clear();

		JSONObject objects = _seed.optJSONObject("objects", new JSONObject());

		for (String key : objects.keySet()) {
			List<JSONObject> entries = new ArrayList<>();

			objects.getJSONArray(
				key
			).forEach(
				entry -> entries.add((JSONObject)entry)
			);

			_objects.put(key, entries);
		}
	}

	/**
	 * Gives back the JSON to answer with, or a status to answer with alone.
	 */
	private synchronized Object _answer(
		String method, String path, Map<String, String> query,
		String authorization, String body) {

		if (path.equals("/o/oauth2/token")) {
			Map<String, String> form = _parse(body);

			String secret = _seed.getJSONObject(
				"oauth2Clients"
			).optString(
				form.get("client_id"), null
			);

			if ((secret == null) || !secret.equals(form.get("client_secret"))) {
				return 401;
			}

			String token = UUID.randomUUID().toString();

			_tokens.add(token);

			return new JSONObject(
			).put(
				"access_token", token
			).put(
				"token_type", "Bearer"
			);
		}

		// Every token given out stays valid for every path until the process ends, even across
		// load, whereas the portal's OAuth2 access tokens expire.
		if ((authorization == null) || !authorization.startsWith("Bearer ") ||
			!_tokens.contains(authorization.substring(7))) {

			return 401;
		}

		JSONObject sites = _seed.getJSONObject("sites");
		JSONObject workflowDefinitions = _seed.getJSONObject(
			"workflowDefinitions");

		Matcher matcher = _match(
			"/o/headless-admin-user/v1.0/sites/by-friendly-url-path/(.+)",
			path);

		if (matcher != null) {
			return sites.has(matcher.group(1)) ?
				new JSONObject().put("id", sites.get(matcher.group(1))) : 404;
		}

		matcher = _match(
			"/o/headless-admin-workflow/v1.0/workflow-definitions/by-name/(.+)",
			path);

		if (matcher != null) {
			JSONObject workflowDefinition = workflowDefinitions.optJSONObject(
				matcher.group(1));

			return (workflowDefinition == null) ? 404 : new JSONObject(
			).put(
				"name", matcher.group(1)
			).put(
				"version", workflowDefinition.get("version")
			);
		}

		if (path.equals(
				"/o/headless-admin-workflow/v1.0/workflow-instances/submit")) {

			JSONObject submit = new JSONObject(body);

			JSONObject workflowDefinition = workflowDefinitions.optJSONObject(
				submit.optString("workflowDefinitionName"));

			if ((workflowDefinition == null) ||
				!workflowDefinition.optString(
					"version"
				).equals(
					submit.optString("workflowDefinitionVersion")
				)) {

				return 404;
			}

			long id = _nextId++;

			_workflowInstances.put(id, submit);

			String actionURL = _seed.optString("workflowActionURL", null);

			if (actionURL != null) {
				CompletableFuture.runAsync(
					() -> _play(
						actionURL, workflowDefinition,
						submit.getJSONObject("context")),
					CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
			}

			return new JSONObject().put("id", id);
		}

		matcher = _match(
			"/o/headless-admin-workflow/v1.0/workflow-instances/(\\d+)", path);

		if ((matcher != null) && method.equals("DELETE")) {
			return (_workflowInstances.remove(Long.valueOf(matcher.group(1))) ==
				null) ? 404 : 204;
		}

		matcher = _match(
			"/o/c/(\\w+)/scopes/(\\d+)(/by-external-reference-code/(.+))?",
			path);

		if (matcher != null) {
			String siteId = matcher.group(2);

			if (sites.keySet(
				).stream(
				).noneMatch(
					key -> sites.optString(key).equals(siteId)
				)) {

				return 404;
			}

			List<JSONObject> entries = _objects.computeIfAbsent(
				matcher.group(1) + "/" + siteId, key -> new ArrayList<>());

			String externalReferenceCode = matcher.group(4);

			if (externalReferenceCode == null) {
				return method.equals("GET") ? _page(entries, query) :
					_write(entries, null, new JSONObject(body));
			}

			JSONObject entry = _find(
				entries, "externalReferenceCode", externalReferenceCode);

			if (method.equals("PUT")) {
				return _write(
					entries, entry,
					new JSONObject(
						body
					).put(
						"externalReferenceCode", externalReferenceCode
					));
			}

			return (entry == null) ? 404 : entry;
		}

		Matcher idMatcher = _match("/o/c/(\\w+)/(\\d+)(/permissions)?", path);

		if (idMatcher == null) {
			return 404;
		}

		for (Map.Entry<String, List<JSONObject>> objectEntry :
				_objects.entrySet()) {

			JSONObject entry = _find(
				objectEntry.getValue(), "id", idMatcher.group(2));

			if ((entry == null) ||
				!objectEntry.getKey().startsWith(idMatcher.group(1) + "/")) {

				continue;
			}

			if (idMatcher.group(3) != null) {
				if (method.equals("PUT")) {
					_permissions.put(idMatcher.group(2), new JSONArray(body));
				}

				return new JSONObject(
				).put(
					"items",
					_permissions.getOrDefault(
						idMatcher.group(2), new JSONArray())
				);
			}

			if (method.equals("DELETE")) {
				objectEntry.getValue().remove(entry);

				return 204;
			}

			// A PUT here merges the body's fields into the entry like a PATCH, while the portal's
			// PUT replaces the whole entry.
			JSONObject patch = new JSONObject(body);

			for (String key : patch.keySet()) {
				entry.put(key, patch.get(key));
			}

			return _write(objectEntry.getValue(), entry, entry);
		}

		return 404;
	}

	private JSONObject _find(
		List<JSONObject> entries, String field, String value) {

		for (JSONObject entry : entries) {
			if (entry.optString(field).equals(value)) {
				return entry;
			}
		}

		return null;
	}

	private Matcher _match(String regex, String path) {
		Matcher matcher = Pattern.compile(regex).matcher(path);

		return matcher.matches() ? matcher : null;
	}

	/**
	 * Filters with "field eq 'value'" or "field gt date".
	 */
	private JSONObject _page(
		List<JSONObject> entries, Map<String, String> query) {

		// Only a single condition is read. A filter of any other form, such as two conditions
		// joined by and, is ignored and every entry is listed, whereas the portal applies the
		// whole OData filter.
		Matcher matcher = _FILTER_PATTERN.matcher(
			query.getOrDefault("filter", ""));

		boolean filter = matcher.matches();

		List<JSONObject> items = new ArrayList<>();

		for (JSONObject entry : entries) {
			String value = entry.optString(filter ? matcher.group(1) : "");

			if (!filter ||
				(matcher.group(2).equals("eq") ?
					value.equals(matcher.group(3)) :
						(!value.isEmpty() &&
						 Instant.parse(
							 value
						 ).isAfter(
							 Instant.parse(matcher.group(3))
						 )))) {

				items.add(entry);
			}
		}

		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "20"));

		int from = Math.min(items.size(), (page - 1) * pageSize);

		return new JSONObject(
		).put(
			"items",
			items.subList(from, Math.min(items.size(), from + pageSize))
		).put(
			"lastPage", Math.max(1, (items.size() + pageSize - 1) / pageSize)
		).put(
			"page", page
		).put(
			"pageSize", pageSize
		).put(
			"totalCount", items.size()
		);
	}

	private Map<String, String> _parse(String text) {
		Map<String, String> values = new HashMap<>();

		for (String pair : (text == null) ? new String[0] : text.split("&")) {
			String[] parts = pair.split("=", 2);

			values.put(
				URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
				(parts.length == 1) ? "" :
					URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		}

		return values;
	}

	/**
	 * The agent's answer is the first sentence of each post of the request, or NO_SUMMARY.
	 */
	private void _play(
		String actionURL, JSONObject workflowDefinition, JSONObject context) {

		JSONObject result = new JSONObject(
		).put(
			"agentDefinitionExternalReferenceCode",
			workflowDefinition.get("agentDefinitionExternalReferenceCode")
		);

		for (String key : context.keySet()) {
			if (key.startsWith("forumsAISummary")) {
				result.put(key, context.get(key));
			}
		}

		List<String> sentences = new ArrayList<>();

		Matcher matcher = _SENTENCE_PATTERN.matcher(
			context.optString("request"));

		while (matcher.find()) {
			sentences.add(matcher.group(1));
		}

		result.put(
			"output",
			sentences.isEmpty() ? "NO_SUMMARY" : String.join(" ", sentences));

		try {
			HttpClient.newHttpClient(
			).send(
				HttpRequest.newBuilder(
					URI.create(actionURL)
				).header(
					"Content-Type", "application/json"
				).POST(
					HttpRequest.BodyPublishers.ofString(result.toString())
				).build(),
				HttpResponse.BodyHandlers.discarding()
			);
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sets the id, external reference code and dates the way the portal does, replacing the
	 * existing entry, if any, in place.
	 */
	private JSONObject _write(
		List<JSONObject> entries, JSONObject existing, JSONObject entry) {

		String now = Instant.now().toString();

		if (existing == null) {
			entry.put("dateCreated", now);
			entry.put("id", _nextId++);

			if (!entry.has("externalReferenceCode")) {
				entry.put(
					"externalReferenceCode", UUID.randomUUID().toString());
			}

			entries.add(entry);
		}
		else {
			entry.put("dateCreated", existing.get("dateCreated"));
			entry.put("id", existing.get("id"));

			entries.set(entries.indexOf(existing), entry);
		}

		return entry.put("dateModified", now);
	}

	private static final Pattern _FILTER_PATTERN = Pattern.compile(
		"(\\w+) (eq|gt) '?([^']*)'?");
	private static final Pattern _SENTENCE_PATTERN = Pattern.compile(
		"(?m)^#\\d+ .*\\):\\n(.*?[.!?](?=\\s|$)|.+)");

	private HttpServer _httpServer;
	private long _nextId = 1000;
	private final Map<String, List<JSONObject>> _objects = new HashMap<>();
	private final Map<String, JSONArray> _permissions = new HashMap<>();
	private JSONObject _seed;
	private final Set<String> _tokens = new HashSet<>();
	private final Map<Long, JSONObject> _workflowInstances = new HashMap<>();

}
