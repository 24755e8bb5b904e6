/*
 * Immutable forum post; parentId links a reply to its parent post's id.
 */
package com.liferay.forums.ai.summary;

import java.time.Instant;

public record Post(
	long id, long parentId, String authorName, Instant dateCreated,
	String text, boolean answer, int voteTotal) {
}
