/*
 * Runs on a fixed delay, looks up the current version of the named workflow definition, and then
 * loads the stored summaries of every configured site before it acts on any of them. This way the
 * day's count of non-hidden summaries across all sites seeds the daily limit. Each site is then
 * handled thread by thread: SummaryPolicy makes the decision, and the job hides a summary, deletes
 * it, or submits a workflow instance that carries the formatted discussion. The in-memory maps
 * _pending and _failedAt, together with _count, are shared between run and saveResult and decide
 * when a thread may be submitted again. saveResult, reached through the REST controller, clears
 * those entries and creates or replaces the stored record.
 */
package com.liferay.forums.ai.summary;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Every interval, the job checks the discussions of the configured sites and
 * starts the Liferay workflow for each one whose summary has to be written.
 * The workflow hands the result back through saveResult, which stores it in
 * the forumsAISummaries object.
 */
@Component
public class SummaryJob {

	static final String CONTEXT_PREFIX = "forumsAISummary";

	/**
	 * The interval property is in seconds and is multiplied by 1000 because the delay is in
	 * milliseconds. A fixed delay counts from the end of the previous run, so runs of this method
	 * never overlap. The first run waits 30 seconds after startup.
	 */
	@Scheduled(
		fixedDelayString = "#{${forums.ai.summary.interval.seconds} * 1000}",
		initialDelayString = "30000"
	)
	public void run() {
		try {
			// The version is looked up again on every run, so each submission names the version
			// deployed now. Any plus sign that encode produces is turned into %20, so a space in
			// the name stays a space in the path.
			_workflowDefinitionVersion = _liferayClient.get(
				"/o/headless-admin-workflow/v1.0/workflow-definitions" +
					"/by-name/" +
						LiferayClient.encode(
							_workflowDefinitionName
						).replace("+", "%20") +
					"?fields=version"
			).optString("version");
		}
		catch (Exception exception) {
			_log.error(
				"The workflow " + _workflowDefinitionName +
					" isn't deployed: " + _describe(exception));

			// Without the definition nothing can be submitted, so the whole run is skipped,
			// including any hides and removals.
			return;
		}

		// All sites are loaded before any site is processed, so the daily count below includes
		// summaries from every site before a new workflow starts.
		Map<Long, Map<Long, JSONObject>> summariesBySite = new HashMap<>();
		int summarizedToday = 0;

		// The property is a comma-separated list of friendly URL paths, and blank entries, such as
		// one left by a trailing comma, are skipped. A site that fails to resolve or load is
		// logged and left out of this run without stopping the others.
		for (String site : _sites.split(",")) {
			if (site.isBlank()) {
				continue;
			}

			try {
				long siteId = _liferayClient.get(
					"/o/headless-admin-user/v1.0/sites/by-friendly-url-path/" +
						LiferayClient.encode(site.trim())
				).getLong("id");

				Map<Long, JSONObject> summaries = _summaries(siteId);

				summariesBySite.put(siteId, summaries);

				summarizedToday += _countToday(summaries.values());
			}
			catch (Exception exception) {
				_log.error("Site " + site + ": " + _describe(exception));
			}
		}

		// _count resets when the UTC day changes and is then raised to the stored count, never
		// lowered, so started but unsaved workflows still count. Example: with _count at 7 and 5
		// stored today, it stays 7; after midnight UTC with none stored, it becomes 0.
		LocalDate today = LocalDate.now(ZoneOffset.UTC);

		if (!today.equals(_countDay)) {
			_countDay = today;
			_count = 0;
		}

		_count = Math.max(_count, summarizedToday);

		for (Map.Entry<Long, Map<Long, JSONObject>> entry :
				summariesBySite.entrySet()) {

			try {
				_runSite(entry.getKey(), entry.getValue());
			}
			catch (Exception exception) {
				_log.error(
					"Site " + entry.getKey() + ": " + _describe(exception));
			}
		}
	}

	/**
	 * A payload without a positive thread id and site id is logged and ignored instead of failing,
	 * so the caller still gets a normal return.
	 */
	public void saveResult(JSONObject payload) throws Exception {
		Result result = parseResult(payload);

		if (result == null) {
			_log.warn("A workflow action call without a thread was ignored");

			return;
		}

		// Clearing the pending entry lets _waitReason stop holding this thread back on the next
		// run.
		_pending.remove(result.threadId());

		String status = SummaryPolicy.STATUS_READY;
		String text = result.text();

		// An empty answer or the literal NO_SUMMARY stores the thread as skipped with no text. Any
		// other text is cut to the configured maximum.
		if (text.isEmpty() || text.equals("NO_SUMMARY")) {
			status = SummaryPolicy.STATUS_SKIPPED;
			text = "";
		}
		else {
			text = trimSummary(text, _maxSummaryChars);
		}

		_failedAt.remove(result.threadId());

		JSONObject entry = new JSONObject();

		entry.put(
			"agentExternalReferenceCode",
			result.agentExternalReferenceCode());
		entry.put(
			"generatedDate",
			Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
		entry.put("lastPostDate", result.lastPostDate());
		entry.put("messageCount", result.messageCount());
		entry.put("summary", text);
		entry.put("summaryStatus", new JSONObject().put("key", status));
		entry.put(
			"threadExternalReferenceCode",
			result.threadExternalReferenceCode());
		entry.put("threadId", result.threadId());

		// The external reference code depends only on the thread id, so each thread has one record
		// per site scope, and the PUT below creates or overwrites it.
		String erc = "FORUMS_AI_SUMMARY_" + result.threadId();

		boolean exists = true;

		// The GET only tells whether the record is new. A 404 means it is absent, and any other
		// HTTP error aborts the save before anything is written.
		try {
			_liferayClient.get(
				"/o/c/forumsaisummaries/scopes/" + result.siteId() +
					"/by-external-reference-code/" + erc + "?fields=id");
		}
		catch (JsonHttp.HttpException httpException) {
			if (httpException.getStatus() != 404) {
				throw httpException;
			}

			exists = false;
		}

		JSONObject saved = _liferayClient.put(
			"/o/c/forumsaisummaries/scopes/" + result.siteId() +
				"/by-external-reference-code/" + erc,
			entry);

		// Only a newly created record gets VIEW granted to the User role. An existing record keeps
		// its permissions as they are.
		if (!exists) {
			_liferayClient.put(
				"/o/c/forumsaisummaries/" + saved.getLong("id") +
					"/permissions",
				new JSONArray(
				).put(
					new JSONObject(
					).put(
						"actionIds", new JSONArray(
						).put(
							"VIEW"
						)
					).put(
						"roleName", "User"
					)
				));
		}

		_log.info(
			"Thread " + result.threadId() + ": " + status +
				", saved from the workflow");
	}

	/**
	 * The text is cut at the last period followed by a space or newline inside the limit, keeping
	 * the period, when that point lies past half the limit. Otherwise it is hard-cut, trimmed and
	 * given an ellipsis, so the result can be one character over maxChars. Example: with limit 20,
	 * "Alpha beta. Gamma delta epsilon." is cut to "Alpha beta. Gamma de". Its last ". " is at 10,
	 * which is not above 10, so the result is "Alpha beta. Gamma de…".
	 */
	static String trimSummary(String text, int maxChars) {
		if (text.length() <= maxChars) {
			return text;
		}

		String cut = text.substring(0, maxChars);

		int end = Math.max(
			cut.lastIndexOf(". "), cut.lastIndexOf(".\n"));

		if (end > maxChars / 2) {
			return cut.substring(0, end + 1);
		}

		return cut.trim() + "…";
	}

	/**
	 * Counts records whose generatedDate falls on the current UTC day, skipped ones included and
	 * hidden ones excluded. Records without a generatedDate are not counted.
	 */
	private static int _countToday(Iterable<JSONObject> summaries) {
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		int count = 0;

		for (JSONObject summary : summaries) {
			Instant generatedDate = _instant(summary, "generatedDate");

			if ((generatedDate != null) &&
				today.equals(
					LocalDate.ofInstant(generatedDate, ZoneOffset.UTC)) &&
				!SummaryPolicy.STATUS_HIDDEN.equals(_status(summary))) {

				count++;
			}
		}

		return count;
	}

	private static String _describe(Exception exception) {
		String message = exception.getMessage();

		return exception.getClass(
		).getSimpleName(
		) + (message == null ? "" : ": " + message);
	}

	/**
	 * A missing or blank value becomes null, which callers treat as unknown. A non-blank value
	 * that is not ISO-8601 makes Instant.parse throw.
	 */
	private static Instant _instant(JSONObject json, String key) {
		String value = json.optString(key, "");

		return value.isBlank() ? null : Instant.parse(value);
	}

	/**
	 * Reads back the context key names that _startWorkflow sets. The text comes from summary and
	 * falls back to output when summary is blank.
	 */
	static Result parseResult(JSONObject payload) {
		long threadId = payload.optLong("forumsAISummaryThreadId", 0);
		long siteId = payload.optLong("forumsAISummarySiteId", 0);

		if ((threadId <= 0) || (siteId <= 0)) {
			return null;
		}

		String text = payload.optString("summary", "");

		if (text.isBlank()) {
			text = payload.optString("output", "");
		}

		return new Result(
			payload.optString("agentDefinitionExternalReferenceCode", ""),
			payload.optString("forumsAISummaryLastPostDate", ""),
			_toInt(payload.opt("forumsAISummaryMessageCount")), siteId,
			text.trim(),
			payload.optString(
				"forumsAISummaryThreadExternalReferenceCode", ""),
			threadId);
	}

	/**
	 * summaryStatus may arrive as an object with a key or as a plain value, and both give a
	 * string. A missing value gives "".
	 */
	private static String _status(JSONObject summary) {
		Object value = summary.opt("summaryStatus");

		if (value instanceof JSONObject) {
			return ((JSONObject)value).optString("key", "");
		}

		return (value == null) ? "" : value.toString();
	}

	/**
	 * Accepts numbers or numeric strings and truncates decimals, so "3.7" gives 3. Null or
	 * unparsable input gives 0.
	 */
	private static int _toInt(Object value) {
		if (value instanceof Number) {
			return ((Number)value).intValue();
		}

		try {
			return (value == null) ? 0 : (int)Double.parseDouble(
				value.toString());
		}
		catch (NumberFormatException numberFormatException) {
			return 0;
		}
	}

	/**
	 * Finds, per thread, the latest dateModified of any message changed within the lookback
	 * window, so edits to older posts can trigger a replacement. Items without a thread id or date
	 * are dropped.
	 */
	private Map<Long, Instant> _lastPostModified(
			long siteId, Instant now)
		throws Exception {

		Instant since = now.minus(
			Duration.ofHours(_lookbackHours)
		).truncatedTo(
			ChronoUnit.SECONDS
		);

		JSONArray items = _liferayClient.getAll(
			"/o/c/c2m0messages/scopes/" + siteId + "?filter=" +
				LiferayClient.encode("dateModified gt " + since) + "&fields=" +
					LiferayClient.encode(
						"dateModified,r_threadMessages_c_c2m0ThreadId"));

		Map<Long, Instant> lastPostModified = new HashMap<>();

		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);

			long threadId = item.optLong("r_threadMessages_c_c2m0ThreadId", 0);
			Instant dateModified = _instant(item, "dateModified");

			if ((threadId > 0) && (dateModified != null)) {
				// When a thread has several edited messages, the later instant is kept.
				lastPostModified.merge(threadId, dateModified, (a, b) ->
					a.isAfter(b) ? a : b);
			}
		}

		return lastPostModified;
	}

	/**
	 * Loads every message of one thread with the fields that DiscussionFormatter uses. Raw text is
	 * preferred, and the HTML body is converted only when the raw text is blank. A missing creator
	 * becomes "A member", and vote totals are rounded to int.
	 */
	private List<Post> _posts(long siteId, long threadId) throws Exception {
		JSONArray items = _liferayClient.getAll(
			"/o/c/c2m0messages/scopes/" + siteId + "?filter=" +
				LiferayClient.encode(
					"r_threadMessages_c_c2m0ThreadId eq '" + threadId + "'") +
						"&fields=" +
							LiferayClient.encode(
								"id,body,bodyRawText,format,answer,voteTotal," +
									"r_messageReplies_c_c2m0MessageId," +
										"creator,dateCreated"));

		List<Post> posts = new ArrayList<>();

		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);

			String text = item.optString("bodyRawText", "");

			if (text.isBlank()) {
				text = DiscussionFormatter.htmlToText(
					item.optString("body", ""));
			}

			JSONObject creator = item.optJSONObject("creator");

			posts.add(
				new Post(
					item.getLong("id"),
					item.optLong("r_messageReplies_c_c2m0MessageId", 0),
					(creator == null) ? "A member"
					: creator.optString("name", "A member"),
					_instant(item, "dateCreated"), text.trim(),
					item.optBoolean("answer"),
					(int)Math.round(item.optDouble("voteTotal", 0))));
		}

		return posts;
	}

	/**
	 * The record is kept but its text is blanked and it is marked hidden. SummaryPolicy treats a
	 * hidden record like no record, so the thread can be summarized again, and _countToday stops
	 * counting it.
	 */
	private void _hide(
			long threadId, JSONObject summary, String reason)
		throws Exception {

		_liferayClient.patch(
			"/o/c/forumsaisummaries/" + summary.getLong("id"),
			new JSONObject(
			).put(
				"summary", ""
			).put(
				"summaryStatus",
				new JSONObject().put("key", SummaryPolicy.STATUS_HIDDEN)
			));

		_log.info(
			"Thread " + threadId + ": summary hidden, " + reason);
	}

	/**
	 * Stored records are indexed by threadId. If two records share a threadId, the later one in
	 * the listing wins.
	 */
	private Map<Long, JSONObject> _summaries(long siteId) throws Exception {
		Map<Long, JSONObject> summaries = new HashMap<>();

		JSONArray items = _liferayClient.getAll(
			"/o/c/forumsaisummaries/scopes/" + siteId);

		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);

			summaries.put(item.getLong("threadId"), item);
		}

		return summaries;
	}

	/**
	 * Builds the model input from the title, the question flag and the posts, capped at
	 * _maxInputChars, and submits it along with the thread facts that saveResult later stores. On
	 * success the thread is marked pending and counted against the daily limit. On failure the
	 * time is recorded, so _waitReason holds retries back for _retryMinutes. Errors while loading
	 * posts propagate instead of returning false.
	 */
	private boolean _startWorkflow(long siteId, JSONObject thread)
		throws Exception {

		long threadId = thread.getLong("id");

		List<Post> posts = _posts(siteId, threadId);
		String input = DiscussionFormatter.format(
			thread.optString("title", ""), thread.optBoolean("question"),
			posts, _maxInputChars);

		JSONObject context = new JSONObject(
		).put(
			"request", input
		).put(
			"forumsAISummaryLastPostDate", thread.optString("lastPostDate")
		).put(
			"forumsAISummaryMessageCount", _toInt(thread.opt("messageCount"))
		).put(
			"forumsAISummarySiteId", siteId
		).put(
			"forumsAISummaryThreadExternalReferenceCode",
			thread.optString("externalReferenceCode")
		).put(
			"forumsAISummaryThreadId", threadId
		);

		try {
			JSONObject workflowInstance = _liferayClient.post(
				"/o/headless-admin-workflow/v1.0/workflow-instances/submit",
				new JSONObject(
				).put(
					"context", context
				).put(
					"siteId", siteId
				).put(
					"workflowDefinitionName", _workflowDefinitionName
				).put(
					"workflowDefinitionVersion", _workflowDefinitionVersion
				));

			_pending.put(
				threadId,
				new Pending(workflowInstance.optLong("id"), Instant.now()));

			_count++;

			_log.info(
				"Thread " + threadId + ": workflow " +
					workflowInstance.optLong("id") + " started (" +
						posts.size() + " posts, " + input.length() +
							" input characters)");

			return true;
		}
		catch (Exception exception) {
			_failedAt.put(threadId, Instant.now());

			_log.error(
				"Thread " + threadId + ": the workflow " +
					_workflowDefinitionName + " didn't start: " +
						_describe(exception));

			return false;
		}
	}

	private void _remove(long threadId, JSONObject summary, String reason)
		throws Exception {

		_liferayClient.delete(
			"/o/c/forumsaisummaries/" + summary.getLong("id"));

		_log.info(
			"Thread " + threadId + ": summary removed, " + reason);
	}

	/**
	 * FLAGGED, NO_LAST_POST_DATE, NOT_QUIET_YET, TOO_FEW_REPLIES and UP_TO_DATE need no action
	 * here. A failure on one thread is logged and the loop moves on to the next.
	 */
	private void _runSite(long siteId, Map<Long, JSONObject> summaries)
		throws Exception {

		Instant now = Instant.now();

		JSONArray threads = _liferayClient.getAll(
			"/o/c/c2m0threads/scopes/" + siteId + "?fields=" +
				LiferayClient.encode(
					"id,externalReferenceCode,title,question,messageCount," +
						"lastPostDate,validatedFlagCount"));

		Map<Long, Instant> lastPostModified = _lastPostModified(siteId, now);

		SummaryPolicy summaryPolicy = new SummaryPolicy(
			_minReplies, Duration.ofMinutes(_quietPeriodMinutes),
			Duration.ofMinutes(_retryMinutes));

		// Collects every listed thread id so that, after the loop, records whose thread is gone
		// can be deleted. If the listing itself fails, the method throws before any deletion.
		Set<Long> threadIds = new HashSet<>();
		boolean warnedLimit = false;

		for (int i = 0; i < threads.length(); i++) {
			JSONObject thread = threads.getJSONObject(i);

			long threadId = thread.getLong("id");

			threadIds.add(threadId);

			JSONObject summary = summaries.get(threadId);

			SummaryPolicy.Decision decision = summaryPolicy.decide(
				new SummaryPolicy.Discussion(
					_toInt(thread.opt("messageCount")),
					_instant(thread, "lastPostDate"),
					lastPostModified.get(threadId),
					_toInt(thread.opt("validatedFlagCount"))),
				(summary == null) ? null : new SummaryPolicy.Summary(
					summary.getLong("id"), _instant(summary, "lastPostDate"),
					_instant(summary, "generatedDate"), _status(summary),
					_toInt(summary.opt("messageCount"))),
				now);

			try {
				if (decision == SummaryPolicy.Decision.HIDE) {
					_hide(threadId, summary, "the topic is flagged");

					continue;
				}

				if (decision == SummaryPolicy.Decision.REMOVE) {
					_remove(threadId, summary, "too few replies");

					continue;
				}

				if ((decision != SummaryPolicy.Decision.REPLACE) &&
					(decision != SummaryPolicy.Decision.SUMMARIZE)) {

					continue;
				}

				// Only a ready summary has visible text to withdraw when it is replaced. Skipped
				// and hidden records are left alone.
				boolean ready = (summary != null) &&
					SummaryPolicy.STATUS_READY.equals(_status(summary));

				String reason = _waitReason(threadId, now);

				if (reason != null) {
					// The daily-limit message is logged at most once per site per run.
					if (reason.startsWith("daily limit") && !warnedLimit) {
						_log.info(
							"Daily limit of " + _dailyLimit +
								" summaries reached; the rest wait for " +
									"tomorrow");

						warnedLimit = true;
					}

					// A ready summary that no longer matches the posts is hidden right away even
					// though its replacement must wait, so outdated text is not shown in the
					// meantime.
					if ((decision == SummaryPolicy.Decision.REPLACE) && ready) {
						_hide(
							threadId, summary,
							"posts changed and a new summary waits for the " +
								reason);
					}

					continue;
				}

				boolean started = _startWorkflow(siteId, thread);

				if ((decision == SummaryPolicy.Decision.REPLACE) && ready) {
					_hide(
						threadId, summary,
						started ?
							"posts changed and a new summary is being written"
						: "posts changed and a new summary failed");
				}
			}
			catch (Exception exception) {
				_log.error(
					"Thread " + threadId + ": " + _describe(exception));
			}
		}

		// Removal covers only threads missing from this site's thread listing.
		for (Map.Entry<Long, JSONObject> entry : summaries.entrySet()) {
			if (!threadIds.contains(entry.getKey())) {
				_remove(
					entry.getKey(), entry.getValue(),
					"the discussion no longer exists");
			}
		}
	}

	/**
	 * Returns why a thread must wait, or null when a workflow may start. A pending workflow holds
	 * the thread for _retryMinutes after submission. After that its instance is deleted, with a
	 * failure only warned about, and the checks below decide. A recent failure holds the thread
	 * for the same period, and the shared count blocks every thread once it reaches _dailyLimit.
	 * Example: with a 30-minute retry and a start at 10:00, the thread waits at 10:20 and is
	 * resubmitted at 10:31 unless the limit is reached.
	 */
	private String _waitReason(long threadId, Instant now) {
		Pending pending = _pending.get(threadId);

		if (pending != null) {
			if (pending.startedAt(
				).plus(
					Duration.ofMinutes(_retryMinutes)
				).isAfter(
					now
				)) {

				return "workflow that is writing it";
			}

			_pending.remove(threadId);

			try {
				_liferayClient.delete(
					"/o/headless-admin-workflow/v1.0/workflow-instances" +
						"/" + pending.workflowInstanceId());
			}
			catch (Exception exception) {
				_log.warn(
					"Thread " + threadId +
						": unable to delete the workflow " +
							pending.workflowInstanceId() + ": " +
								_describe(exception));
			}

			_log.warn(
				"Thread " + threadId + ": the workflow " +
					pending.workflowInstanceId() +
						" didn't save a summary within " + _retryMinutes +
							" minutes; starting it again");
		}

		Instant failedAt = _failedAt.get(threadId);

		if ((failedAt != null) &&
			failedAt.plus(
				Duration.ofMinutes(_retryMinutes)
			).isAfter(
				now
			)) {

			return "retry after a failure";
		}

		if (_count >= _dailyLimit) {
			return "daily limit";
		}

		return null;
	}

	/**
	 * The workflow instance id and submission time, kept per thread in _pending.
	 */
	private record Pending(long workflowInstanceId, Instant startedAt) {
	}

	/**
	 * The fields that parseResult reads back from a workflow action payload.
	 */
	record Result(
		String agentExternalReferenceCode, String lastPostDate,
		int messageCount, long siteId, String text,
		String threadExternalReferenceCode, long threadId) {
	}

	private static final Log _log = LogFactory.getLog(SummaryJob.class);

	/**
	 * The larger of the workflows started and the summaries stored on the UTC day held in
	 * _countDay, as run sets it.
	 */
	private int _count;
	private LocalDate _countDay;

	@Value("${forums.ai.summary.daily.limit}")
	private int _dailyLimit;

	/**
	 * The time of the last failed submission per thread, cleared when a result is saved.
	 */
	private final Map<Long, Instant> _failedAt = new ConcurrentHashMap<>();

	@Autowired
	private LiferayClient _liferayClient;

	@Value("${forums.ai.summary.edit.lookback.hours}")
	private int _lookbackHours;

	@Value("${forums.ai.summary.max.input.chars}")
	private int _maxInputChars;

	@Value("${forums.ai.summary.max.summary.chars}")
	private int _maxSummaryChars;

	@Value("${forums.ai.summary.min.replies}")
	private int _minReplies;

	@Value("${forums.ai.summary.quiet.period.minutes}")
	private int _quietPeriodMinutes;

	@Value("${forums.ai.summary.retry.minutes}")
	private int _retryMinutes;

	/**
	 * In-flight workflows per thread, held only in memory and shared with saveResult.
	 */
	private final Map<Long, Pending> _pending = new ConcurrentHashMap<>();

	@Value("${forums.ai.summary.sites}")
	private String _sites;

	@Value("${forums.ai.summary.workflow.definition.name}")
	private String _workflowDefinitionName;

	/**
	 * Refreshed at the start of every run and sent with every submission.
	 */
	private String _workflowDefinitionVersion;

}
