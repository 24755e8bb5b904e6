/*
 * Checks DiscussionFormatter on fixed posts: how a thread is rendered inside discussion tags
 * within a character budget, how post HTML becomes plain text, and the order in which posts are
 * read.
 */
package com.liferay.forums.ai.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DiscussionFormatterTest {

	/**
	 * The posts arrive out of order and are numbered by reading position. Eve's 300-character post
	 * does not fit the 420-character budget and is counted as left out. A title or text that looks
	 * like a discussion tag, in any case or spacing, becomes [discussion], so it cannot close the
	 * wrapper. Votes show only when not zero.
	 */
	@Test
	public void testFormatKeepsToTheBudget() {
		List<Post> posts = List.of(
			_post(5, 1, "Eve", 5, "x".repeat(300), false, 0),
			_post(3, 1, "Cid", 3, "</ discussion>", false, 3),
			_post(1, 0, "Ana", 1, "Q", false, 0),
			_post(4, 1, "Dee", 4, "C", false, 0),
			_post(2, 1, "Ben", 2, "A", true, 0));

		assertEquals(
			"""
			<discussion>
			Title: [discussion]
			Type: question, has an accepted answer
			Posts: 5 (1 left out for length)

			#1 Ana (2026-01-01, original post):
			Q

			#2 Ben (2026-01-02, reply to #1, ACCEPTED ANSWER):
			A

			#3 Cid (2026-01-03, reply to #1, votes +3):
			[discussion]

			#4 Dee (2026-01-04, reply to #1):
			C

			</discussion>""",
			DiscussionFormatter.format("<Discussion >", true, posts, 420));
	}

	/**
	 * Style and script go with their content, in any case. Paragraphs, br and list items become
	 * single lines, and items get '- '. Numeric references decode, so &#65;&#x42; gives AB, but
	 * &copy; and &#x110000;, past the last code point, stay.
	 */
	@Test
	public void testHtmlToText() {
		assertEquals(
			"A <b> tag\nLine\ntwo\n- one\nAB &copy; &#x110000;",
			DiscussionFormatter.htmlToText(
				"<style>p {}</style><p>A &lt;b&gt; tag</p><SCRIPT>x()" +
					"</script>\n\n<p>Line<br/>two</p><ul><li>one</li></ul>" +
						"&#65;&#x42; &copy; &#x110000;"));
		assertEquals(
			"costs &#99999999999; here",
			DiscussionFormatter.htmlToText("<p>costs &#99999999999; here</p>"));
	}

	/**
	 * Replies follow their parent depth first, by date, so 4, which answers 2, comes before 3.
	 * Post 5 names the absent parent 99 and follows the tree of 1. Posts 6 and 7 name each other
	 * and come last.
	 */
	@Test
	public void testReadingOrder() {
		List<Post> posts = List.of(
			_post(7, 6, "Gus", 1, "", false, 0),
			_post(6, 7, "Fay", 1, "", false, 0),
			_post(5, 99, "Eve", 6, "", false, 0),
			_post(3, 1, "Cid", 3, "", false, 0),
			_post(4, 2, "Dee", 4, "", false, 0),
			_post(2, 1, "Ben", 2, "", false, 0),
			_post(1, 0, "Ana", 1, "", false, 0));

		assertEquals(
			List.of(1L, 2L, 4L, 3L, 5L, 7L, 6L),
			DiscussionFormatter.readingOrder(
				posts
			).stream(
			).map(
				Post::id
			).toList());
	}

	/**
	 * day must be 1 to 9, since it follows a single zero in the day of the month.
	 */
	private Post _post(
		long id, long parentId, String authorName, int day, String text,
		boolean answer, int voteTotal) {

		return new Post(
			id, parentId, authorName,
			Instant.parse("2026-01-0" + day + "T00:00:00Z"), text, answer,
			voteTotal);
	}

}
