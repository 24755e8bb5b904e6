/*
 * Runs SummaryJob, LiferayClient and the workflow action endpoint together in a Spring Boot
 * context whose portal base URL points at one PortalStandIn server, shared by all tests through a
 * static field. Before each test the scheduled tasks are cancelled, so only explicit run() calls
 * act, and the seed is reloaded without its workflow action URL, so submitted workflows are
 * recorded but never answered. A test that wants answers sets that URL to this service's own
 * endpoint; answers then arrive asynchronously and _await polls for them. Summaries are read and
 * written by the external reference code FORUMS_AI_SUMMARY_ followed by the thread id.
 */
package com.liferay.forums.ai.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import standin.PortalStandIn;

/**
 * Runs the service against the stand-in portal of stubs/portal. Its seed site 20121 has the
 * quiet discussions 101 and 105, 102 with too few replies, the flagged 103 and 104, which is not
 * quiet yet.
 */
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
@SpringBootTest(
	properties = "forums.ai.summary.quiet.period.minutes=0",
	webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT
)
public class SummaryJobTest {

	/**
	 * Called for each new context, which DirtiesContext builds after every test method. The null
	 * check starts the server on a free port only once, so every context gets the same port, and
	 * setUp resets its data instead.
	 */
	@DynamicPropertySource
	public static void setProperties(DynamicPropertyRegistry registry)
		throws Exception {

		if (_portalStandIn == null) {
			_portalStandIn = PortalStandIn.start(new JSONObject(), 0);
		}

		registry.add(
			"liferay.api.base.url",
			() -> "http://localhost:" + _portalStandIn.getPort());
	}

	@BeforeEach
	public void setUp() throws Exception {
		// Cancels every scheduled task of the fresh context, so only the test's own run() calls
		// touch the portal data.
		_scheduledTaskHolder.getScheduledTasks(
		).forEach(
			ScheduledTask::cancel
		);

		_seed = new JSONObject(
			Files.readString(Path.of("stubs/portal/seed.json")));

		// Without this URL PortalStandIn records each submitted workflow but posts no answer back,
		// so tests can count instances without summaries appearing behind them.
		_seed.remove("workflowActionURL");

		_portalStandIn.load(_seed);
	}

	/**
	 * getAll must return all 450 entries in order, so index 449 holds id 449. An unknown id must
	 * surface as HttpException with status 404, not as null.
	 */
	@Test
	public void testLiferayClient() throws Exception {
		JSONArray threads = new JSONArray();

		for (int i = 0; i < 450; i++) {
			threads.put(new JSONObject().put("id", i));
		}

		_seed.getJSONObject(
			"objects"
		).put(
			"c2m0threads/20121", threads
		);

		_portalStandIn.load(_seed);

		assertEquals(
			449,
			_liferayClient.getAll(
				"/o/c/c2m0threads/scopes/20121?fields=id"
			).getJSONObject(
				449
			).getInt(
				"id"
			));

		JsonHttp.HttpException httpException = assertThrows(
			JsonHttp.HttpException.class,
			() -> _liferayClient.get("/o/c/c2m0threads/12345"));

		assertEquals(404, httpException.getStatus());
	}

	/**
	 * parseResult reads the message count from a string and falls back to output when summary is
	 * blank, trimming it so that ' Out. ' gives 'Out.'. Without the site id and message count it
	 * gives null. trimSummary keeps text at the limit as is (6 characters, limit 6). When a
	 * sentence ends late enough it cuts there (20 of 30 characters). Otherwise it cuts hard: 'A.'
	 * is too short at limit 10, so ten characters remain plus an ellipsis.
	 */
	@Test
	public void testParseResultAndTrimSummary() {
		SummaryJob.Result result = SummaryJob.parseResult(
			new JSONObject(
				"{forumsAISummaryThreadId: 7, forumsAISummarySiteId: 3, " +
					"forumsAISummaryMessageCount: '4', summary: ' ', " +
						"output: ' Out. '}"));

		assertEquals(4, result.messageCount());
		assertEquals("Out.", result.text());
		assertNull(
			SummaryJob.parseResult(
				new JSONObject("{forumsAISummaryThreadId: 7, summary: 'S'}")));

		assertEquals("Short.", SummaryJob.trimSummary("Short.", 6));
		assertEquals(
			"First sentence here.",
			SummaryJob.trimSummary(
				"First sentence here. Second one goes on.", 30));
		assertEquals(
			"A. bcdefgh…", SummaryJob.trimSummary("A. bcdefghijklm", 10));
	}

	/**
	 * The seed flags 103 and its summary is ready, so the run must hide it rather than keep or
	 * delete it.
	 */
	@Test
	public void testRunHidesAFlaggedSummary() throws Exception {
		_putSummary(103, "2026-11-04T08:00:00Z", 4);

		_summaryJob.run();

		assertEquals("hidden", _status(103));
	}

	@Test
	public void testRunKeepsToTheLimits() throws Exception {
		_putSummary(105, "2026-11-06T10:00:00Z", 3);

		// With a limit of one the run submits nothing, although 101 is quiet and has no summary,
		// so the summary of 105, generated a minute before, must already count toward the day.
		ReflectionTestUtils.setField(_summaryJob, "_dailyLimit", 1);

		_summaryJob.run();

		assertEquals(0, _portalStandIn.getWorkflowInstances().size());

		// Every post through the spy throws, so the next run meets a failure; the test goes on
		// only if run() absorbs it, and a retry wait of zero lets the following run try again at
		// once.
		LiferayClient liferayClient = Mockito.spy(_liferayClient);

		Mockito.doThrow(
			new IOException("Unavailable")
		).when(
			liferayClient
		).post(
			Mockito.anyString(), Mockito.any()
		);

		ReflectionTestUtils.setField(_summaryJob, "_dailyLimit", 2);
		ReflectionTestUtils.setField(
			_summaryJob, "_liferayClient", liferayClient);
		ReflectionTestUtils.setField(_summaryJob, "_retryMinutes", 0);

		_summaryJob.run();

		ReflectionTestUtils.setField(
			_summaryJob, "_liferayClient", _liferayClient);

		// With the real client back and a limit of two, exactly one workflow is submitted.
		_summaryJob.run();

		assertEquals(1, _portalStandIn.getWorkflowInstances().size());

		ReflectionTestUtils.setField(_summaryJob, "_dailyLimit", 50);

		// Raising the limit to 50 submits nothing more.
		_summaryJob.run();

		Map<Long, JSONObject> workflowInstances =
			_portalStandIn.getWorkflowInstances();

		assertEquals(1, workflowInstances.size());

		// One more run still leaves one instance, but under an id not seen before, so the earlier
		// instance was deleted and a new one submitted.
		_summaryJob.run();

		assertEquals(1, _portalStandIn.getWorkflowInstances().size());
		assertTrue(
			_portalStandIn.getWorkflowInstances(
			).keySet(
			).stream(
			).noneMatch(
				workflowInstances::containsKey
			));
	}

	/**
	 * 102 has too few replies and 999 names no thread, so both summaries are deleted.
	 */
	@Test
	public void testRunRemovesSummaries() throws Exception {
		_putSummary(102, "2026-11-03T08:00:00Z", 3);
		_putSummary(999, "2026-11-03T08:00:00Z", 3);

		_summaryJob.run();

		assertNull(_summary(102));
		assertNull(_summary(999));
	}

	/**
	 * A patch through PortalStandIn gives message 202 a new dateModified, later than the
	 * generatedDate of a minute ago that _putSummary sets, and it moves the last post date of 104.
	 * The summaries of 101 and 104 are then hidden, while 105, whose summary matches, stays ready,
	 * and three workflows are submitted.
	 */
	@Test
	public void testRunReplacesTheSummaryOfChangedPosts() throws Exception {
		_liferayClient.patch(
			"/o/c/c2m0messages/202",
			new JSONObject().put("bodyRawText", "Edited."));
		_liferayClient.patch(
			"/o/c/c2m0threads/104",
			new JSONObject().put("lastPostDate", "2026-11-05T08:00:00Z"));

		_putSummary(101, "2026-11-02T13:00:00Z", 5);
		_putSummary(104, "2026-11-05T08:00:00Z", 2);
		_putSummary(105, "2026-11-06T09:00:00Z", 3);

		_summaryJob.run();

		assertEquals("hidden", _status(101));
		assertEquals("hidden", _status(104));
		assertEquals("ready", _status(105));
		assertEquals(3, _portalStandIn.getWorkflowInstances().size());
	}

	/**
	 * With no workflow definitions the definition lookup answers 404, and the run stops before
	 * acting on any discussion: not even the flagged 103 is hidden.
	 */
	@Test
	public void testRunStopsWithoutTheWorkflow() throws Exception {
		_portalStandIn.load(_seed.put("workflowDefinitions", new JSONObject()));

		_putSummary(103, "2026-11-04T08:00:00Z", 4);

		_summaryJob.run();

		assertEquals(0, _portalStandIn.getWorkflowInstances().size());
		assertEquals("ready", _status(103));
	}

	/**
	 * Here PortalStandIn posts each workflow's answer back to this service one second after
	 * submission. The request for 101 shows HTML turned to text and signed vote totals. The saved
	 * summary carries the thread's last post date and message count and grants VIEW to the User
	 * role.
	 */
	@Test
	public void testRunSummarizesQuietDiscussions() throws Exception {
		_portalStandIn.load(
			_seed.put(
				"workflowActionURL",
				"http://localhost:" + _port + "/workflow/action/summary"));

		_summaryJob.run();

		JSONObject workflowInstance = _portalStandIn.getWorkflowInstances(
		).values(
		).stream(
		).filter(
			submit -> submit.getJSONObject(
				"context"
			).getLong(
				"forumsAISummaryThreadId"
			) == 101
		).findFirst(
		).get();

		assertEquals(
			"""
			<discussion>
			Title: Reindex does nothing
			Type: question, has an accepted answer
			Posts: 5

			#1 Ana (2026-11-02, original post):
			How do I rebuild the search index? The reindex button does nothing.

			#2 Ben (2026-11-02, reply to #1, votes +2):
			Watch the server log while it runs. It names the failing step.

			#3 Ana (2026-11-02, reply to #2):
			The log says the search engine refused the connection.

			#4 Ben (2026-11-02, reply to #3, votes -1):
			Then the engine is down. Start it first.

			#5 Cid (2026-11-02, reply to #1, ACCEPTED ANSWER, votes +5):
			Start the search engine first & then reindex.
			- Stop the server
			- Start it again

			</discussion>""",
			workflowInstance.getJSONObject(
				"context"
			).getString(
				"request"
			));

		JSONObject summary = _await(101);

		assertEquals(
			"FORUMS_SUMMARY_AGENT", summary.get("agentExternalReferenceCode"));
		assertEquals("2026-11-02T13:00:00Z", summary.get("lastPostDate"));
		assertEquals(5, summary.get("messageCount"));
		assertEquals("ready", _status(101));
		assertEquals("THREAD-101", summary.get("threadExternalReferenceCode"));
		assertEquals(
			"{\"actionIds\":[\"VIEW\"],\"roleName\":\"User\"}",
			_liferayClient.get(
				"/o/c/forumsaisummaries/" + summary.getLong("id") +
					"/permissions"
			).getJSONArray(
				"items"
			).getJSONObject(
				0
			).toString());

		// Of the seed discussions only 101 and 105 get summaries: 102 has too few replies, 103 is
		// flagged and 104 is not quiet yet.
		_await(105);

		assertNull(_summary(102));
		assertNull(_summary(103));
		assertNull(_summary(104));
	}

	/**
	 * Posts to the workflow action endpoint directly, changing and resending one payload object,
	 * so each post keeps the earlier keys. NO_SUMMARY keeps the entry and its id but empties it
	 * and marks it skipped. A 2000-character answer is stored at 1200 characters. A payload
	 * without ids still gets 200, while the unknown site 9 gives 500, and the site ends with one
	 * summary only.
	 */
	@Test
	public void testSaveResultFromTheWorkflow() throws Exception {
		JSONObject payload = new JSONObject(
		).put(
			"forumsAISummarySiteId", 20121
		).put(
			"forumsAISummaryThreadId", 101
		);

		assertEquals(200, _post(payload.put("summary", "First.")));

		long id = _summary(101).getLong("id");

		_post(payload.put("summary", "NO_SUMMARY"));

		assertEquals(id, _summary(101).getLong("id"));
		assertEquals("", _summary(101).getString("summary"));
		assertEquals("skipped", _status(101));

		_post(payload.put("summary", "word ".repeat(400)));

		assertEquals(1200, _summary(101).getString("summary").length());
		assertEquals(200, _post(new JSONObject().put("summary", "S")));
		assertEquals(500, _post(payload.put("forumsAISummarySiteId", 9)));
		assertEquals(
			1,
			_liferayClient.getAll(
				"/o/c/forumsaisummaries/scopes/20121"
			).length());
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, because answers come asynchronously
	 * after PortalStandIn's one-second delay.
	 */
	private JSONObject _await(long threadId) throws Exception {
		for (int i = 0; i < 100; i++) {
			JSONObject summary = _summary(threadId);

			if (summary != null) {
				return summary;
			}

			Thread.sleep(100);
		}

		throw new AssertionError("No summary of thread " + threadId);
	}

	/**
	 * Any Authorization value is sent, here None, and only the status is returned.
	 */
	private int _post(JSONObject payload) throws Exception {
		return new JsonHttp(
			Duration.ofSeconds(5)
		).send(
			"POST", "http://localhost:" + _port + "/workflow/action/summary",
			"None", payload.toString(), "application/json",
			Duration.ofSeconds(30)
		).status();
	}

	/**
	 * Creates or replaces the ready summary of a thread. Its generatedDate, a minute back, lies
	 * before any edit the test makes afterwards.
	 */
	private void _putSummary(
			long threadId, String lastPostDate, int messageCount)
		throws Exception {

		_liferayClient.put(
			"/o/c/forumsaisummaries/scopes/20121" +
				"/by-external-reference-code/FORUMS_AI_SUMMARY_" + threadId,
			new JSONObject(
			).put(
				"generatedDate", Instant.now().minusSeconds(60).toString()
			).put(
				"lastPostDate", lastPostDate
			).put(
				"messageCount", messageCount
			).put(
				"summary", "Summary."
			).put(
				"summaryStatus", new JSONObject().put("key", "ready")
			).put(
				"threadId", threadId
			));
	}

	private String _status(long threadId) throws Exception {
		return _summary(
			threadId
		).getJSONObject(
			"summaryStatus"
		).getString(
			"key"
		);
	}

	/**
	 * A 404 becomes null; any other failure still throws.
	 */
	private JSONObject _summary(long threadId) throws Exception {
		try {
			return _liferayClient.get(
				"/o/c/forumsaisummaries/scopes/20121/by-external-reference-" +
					"code/FORUMS_AI_SUMMARY_" + threadId);
		}
		catch (JsonHttp.HttpException httpException) {
			return null;
		}
	}

	/**
	 * Static, so the server and its port outlive each context that DirtiesContext discards.
	 */
	private static PortalStandIn _portalStandIn;

	@Autowired
	private LiferayClient _liferayClient;

	@LocalServerPort
	private int _port;

	@Autowired
	private ScheduledTaskHolder _scheduledTaskHolder;

	private JSONObject _seed;

	@Autowired
	private SummaryJob _summaryJob;

}
