/*
 * Checks which Decision SummaryPolicy.decide reaches for a discussion, with or without a summary,
 * at a fixed _NOW. The policy is built from 2 and durations of 60 and 30 minutes. The first test
 * covers flags, too few messages, a missing last post date and a recent post or edit; the second
 * covers how an existing summary is judged.
 */
package com.liferay.forums.ai.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

public class SummaryPolicyTest {

	/**
	 * A flag gives HIDE only when the summary is ready, and FLAGGED otherwise. Likewise, too few
	 * messages give REMOVE with a summary and TOO_FEW_REPLIES without one. A post or an edit made
	 * 60 seconds ago falls inside the 60-minute quiet period.
	 */
	@Test
	public void testDecideOnFlagsRepliesAndQuiet() {
		_assertDecision(
			SummaryPolicy.Decision.FLAGGED, _discussion(5, _LAST_POST, null, 1),
			null);
		_assertDecision(
			SummaryPolicy.Decision.FLAGGED, _discussion(5, _LAST_POST, null, 1),
			_summary(_LAST_POST, _GENERATED, "hidden", 5));
		_assertDecision(
			SummaryPolicy.Decision.HIDE, _discussion(5, _LAST_POST, null, 1),
			_summary(_LAST_POST, _GENERATED, "ready", 5));
		_assertDecision(
			SummaryPolicy.Decision.TOO_FEW_REPLIES,
			_discussion(2, _LAST_POST, null, 0), null);
		_assertDecision(
			SummaryPolicy.Decision.REMOVE, _discussion(2, _LAST_POST, null, 0),
			_summary(_LAST_POST, _GENERATED, "ready", 2));
		_assertDecision(
			SummaryPolicy.Decision.NO_LAST_POST_DATE,
			_discussion(5, null, null, 0), null);
		_assertDecision(
			SummaryPolicy.Decision.NOT_QUIET_YET,
			_discussion(5, _NOW.minusSeconds(60), null, 0), null);
		_assertDecision(
			SummaryPolicy.Decision.NOT_QUIET_YET,
			_discussion(5, _LAST_POST, _NOW.minusSeconds(60), 0), null);
	}

	/**
	 * A hidden summary, or one whose last post date is a second older, gives SUMMARIZE. A
	 * different message count, or an edit after generation, gives REPLACE. A failed summary is
	 * retried after 30 minutes: at 1800 seconds SUMMARIZE, at 1799 still UP_TO_DATE.
	 */
	@Test
	public void testDecideOnTheSummary() {
		SummaryPolicy.Discussion discussion = _discussion(
			5, _LAST_POST, null, 0);

		_assertDecision(SummaryPolicy.Decision.SUMMARIZE, discussion, null);
		_assertDecision(
			SummaryPolicy.Decision.SUMMARIZE, discussion,
			_summary(_LAST_POST, _GENERATED, "hidden", 5));
		_assertDecision(
			SummaryPolicy.Decision.SUMMARIZE, discussion,
			_summary(_LAST_POST.minusSeconds(1), _GENERATED, "ready", 5));
		_assertDecision(
			SummaryPolicy.Decision.REPLACE, discussion,
			_summary(_LAST_POST, _GENERATED, "ready", 4));
		_assertDecision(
			SummaryPolicy.Decision.UP_TO_DATE, discussion,
			_summary(_LAST_POST, _GENERATED, "ready", 5));

		Instant edited = _GENERATED.plusSeconds(60);

		_assertDecision(
			SummaryPolicy.Decision.REPLACE,
			_discussion(5, _LAST_POST, edited, 0),
			_summary(_LAST_POST, _GENERATED, "ready", 5));
		_assertDecision(
			SummaryPolicy.Decision.UP_TO_DATE,
			_discussion(5, _LAST_POST, edited, 0),
			_summary(_LAST_POST, edited.plusSeconds(1), "ready", 5));

		_assertDecision(
			SummaryPolicy.Decision.SUMMARIZE, discussion,
			_summary(_LAST_POST, _NOW.minusSeconds(1800), "failed", 5));
		_assertDecision(
			SummaryPolicy.Decision.UP_TO_DATE, discussion,
			_summary(_LAST_POST, _NOW.minusSeconds(1799), "failed", 5));
	}

	private void _assertDecision(
		SummaryPolicy.Decision decision, SummaryPolicy.Discussion discussion,
		SummaryPolicy.Summary summary) {

		assertEquals(
			decision,
			new SummaryPolicy(
				2, Duration.ofMinutes(60), Duration.ofMinutes(30)
			).decide(
				discussion, summary, _NOW
			));
	}

	private SummaryPolicy.Discussion _discussion(
		int messageCount, Instant lastPostDate, Instant lastPostModified,
		int validatedFlagCount) {

		return new SummaryPolicy.Discussion(
			messageCount, lastPostDate, lastPostModified, validatedFlagCount);
	}

	private SummaryPolicy.Summary _summary(
		Instant lastPostDate, Instant generatedDate, String status,
		int messageCount) {

		return new SummaryPolicy.Summary(
			1, lastPostDate, generatedDate, status, messageCount);
	}

	/**
	 * _LAST_POST is four hours and _GENERATED three hours before _NOW, so the summary was made an
	 * hour after the last post, well past the quiet period.
	 */
	private static final Instant _NOW = Instant.parse("2026-12-01T12:00:00Z");

	private static final Instant _GENERATED = _NOW.minusSeconds(10800);

	private static final Instant _LAST_POST = _NOW.minusSeconds(14400);

}
