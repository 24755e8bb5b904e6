/*
 * Applies ordered checks to one discussion and its stored summary and returns a Decision. Flags
 * come first, then the reply count, then the quiet period. The quiet period is measured from the
 * later of the last post date and the latest edit. Only after those checks does it look at whether
 * the stored summary is missing, hidden, outdated, or failed and due for a retry. The first
 * matching check wins, so a flagged thread is never summarized.
 */
package com.liferay.forums.ai.summary;

import java.time.Duration;
import java.time.Instant;

/**
 * Decides, on every run, what to do with the summary of one discussion.
 */
public class SummaryPolicy {

	public static final String STATUS_FAILED = "failed";

	public static final String STATUS_HIDDEN = "hidden";

	public static final String STATUS_READY = "ready";

	public static final String STATUS_SKIPPED = "skipped";

	public SummaryPolicy(
		int minReplies, Duration quietPeriod, Duration retry) {

		_minReplies = minReplies;
		_quietPeriod = quietPeriod;
		_retry = retry;
	}

	public Decision decide(
		Discussion discussion, Summary summary, Instant now) {

		if (discussion.validatedFlagCount() > 0) {

			// A discussion with validated flags.

			if ((summary == null) || STATUS_HIDDEN.equals(summary.status())) {
				return Decision.FLAGGED;
			}

			return Decision.HIDE;
		}

		// messageCount includes the first post, so replies are messageCount - 1. With minReplies
		// at 2, a thread of 2 messages has 1 reply, which is too few.
		if ((discussion.messageCount() - 1) < _minReplies) {
			return (summary == null) ?
				Decision.TOO_FEW_REPLIES : Decision.REMOVE;
		}

		if (discussion.lastPostDate() == null) {

			// Without a last post date the quiet period can't be checked.

			return Decision.NO_LAST_POST_DATE;
		}

		Instant lastActivity = discussion.lastPostDate();

		if ((discussion.lastPostModified() != null) &&
			discussion.lastPostModified(
			).isAfter(
				lastActivity
			)) {

			lastActivity = discussion.lastPostModified();
		}

		if (lastActivity.plus(
				_quietPeriod
			).isAfter(
				now
			)) {

			return Decision.NOT_QUIET_YET;
		}

		if ((summary == null) || STATUS_HIDDEN.equals(summary.status())) {
			return Decision.SUMMARIZE;
		}

		// When there are posts newer than the summary knows, SUMMARIZE is returned rather than
		// REPLACE, so _runSite does not hide the old text before starting.
		if ((summary.lastPostDate() == null) ||
			summary.lastPostDate(
			).isBefore(
				discussion.lastPostDate()
			)) {

			return Decision.SUMMARIZE;
		}

		if (summary.messageCount() != discussion.messageCount()) {

			// The number of posts changed since the summary.

			return Decision.REPLACE;
		}

		if ((discussion.lastPostModified() != null) &&
			((summary.generatedDate() == null) ||
			 summary.generatedDate(
			 ).isBefore(
				discussion.lastPostModified()
			))) {

			// Posts were edited after the summary was generated.

			return Decision.REPLACE;
		}

		// A failed summary is retried once _retry has passed since it was generated, or at once if
		// it has no generated date.
		if (STATUS_FAILED.equals(summary.status()) &&
			((summary.generatedDate() == null) ||
			 !summary.generatedDate(
			 ).plus(
				_retry
			).isAfter(
				now
			))) {

			return Decision.SUMMARIZE;
		}

		return Decision.UP_TO_DATE;
	}

	public enum Decision {

		FLAGGED, HIDE, NO_LAST_POST_DATE, NOT_QUIET_YET, REMOVE, REPLACE,
		SUMMARIZE, TOO_FEW_REPLIES, UP_TO_DATE

	}

	public record Discussion(
		int messageCount, Instant lastPostDate, Instant lastPostModified,
		int validatedFlagCount) {

	}

	public record Summary(
		long id, Instant lastPostDate, Instant generatedDate, String status,
		int messageCount) {

	}

	private final int _minReplies;
	private final Duration _quietPeriod;
	private final Duration _retry;

}
