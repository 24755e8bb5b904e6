/*
 * Renders a forum thread as plain text wrapped in discussion tags, kept within a character budget.
 * format puts the posts in reading order with readingOrder, numbers them from 1 in that order, and
 * renders one block per post. _keep then picks which blocks fit the budget by priority, but the
 * kept blocks are still written in reading order. _neutralize rewrites discussion tags in the
 * title, author names and post text so that embedded content cannot open or close the wrapper.
 * htmlToText separately turns HTML post bodies into plain text.
 */
package com.liferay.forums.ai.summary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscussionFormatter {

	public static String format(
		String title, boolean question, List<Post> posts, int maxChars) {

		List<Post> readingOrder = readingOrder(posts);

		Map<Long, Integer> numberById = new HashMap<>();

		for (Post post : readingOrder) {
			// Each post's number is the map size before it is added plus one, so posts are
			// numbered 1, 2, 3 in reading order.
			numberById.put(post.id(), numberById.size() + 1);
		}

		Map<Long, String> blockById = new LinkedHashMap<>();

		for (Post post : readingOrder) {
			blockById.put(post.id(), _block(post, numberById));
		}

		// Only the inclusion decision comes from _keep; the loop below keeps the reading order.
		Set<Long> included = _keep(readingOrder, blockById, title, maxChars);

		StringBuilder sb = new StringBuilder();

		sb.append("<discussion>\nTitle: ");

		sb.append(_neutralize(title));

		sb.append("\nType: ");
		sb.append(question ? "question" : "discussion");

		if (readingOrder.stream().anyMatch(Post::answer)) {
			sb.append(", has an accepted answer");
		}

		sb.append("\nPosts: ");
		sb.append(readingOrder.size());

		// For example, with 10 posts and 7 kept, this writes "Posts: 10 (3 left out for length)".
		if (included.size() < readingOrder.size()) {
			sb.append(" (");
			sb.append(readingOrder.size() - included.size());
			sb.append(" left out for length)");
		}

		sb.append("\n\n");

		for (Post post : readingOrder) {
			if (included.contains(post.id())) {
				sb.append(blockById.get(post.id()));
			}
		}

		sb.append("</discussion>");

		return sb.toString();
	}

	public static String htmlToText(String html) {
		if (html == null) {
			return "";
		}

		// Script and style elements are removed with their contents first, so their code does not
		// survive the tag stripping below as text.
		String text = _SCRIPT_PATTERN.matcher(html).replaceAll("");

		text = text.replaceAll("(?i)<br\\s*/?>", "\n");
		// Closing block tags become line breaks, and list item openings become dash bullets before
		// the remaining tags are dropped.
		text = text.replaceAll("(?i)</(p|div|li|h[1-6]|pre|blockquote)>", "\n");
		text = text.replaceAll("(?i)<li[^>]*>", "- ");
		text = text.replaceAll("<[^>]+>", "");

		// Entities are decoded only after tags are stripped, so a decoded "&lt;" is not later
		// removed as markup.
		Matcher entityMatcher = _ENTITY_PATTERN.matcher(text);

		StringBuilder decodedEntities = new StringBuilder();

		while (entityMatcher.find()) {
			entityMatcher.appendReplacement(
				decodedEntities,
				Matcher.quoteReplacement(_decode(entityMatcher.group(1))));
		}

		entityMatcher.appendTail(decodedEntities);

		// Runs of spaces and tabs collapse to one space, and blank lines collapse into a single
		// line break.
		return decodedEntities.toString()
			.replaceAll("[ \\t]+", " ")
			.replaceAll("\\n\\s*\\n+", "\n")
			.trim();
	}

	public static List<Post> readingOrder(List<Post> posts) {
		Set<Long> ids = new HashSet<>();

		for (Post post : posts) {
			ids.add(post.id());
		}

		Map<Long, List<Post>> childrenByParent = new HashMap<>();

		for (Post post : posts) {
			// A parent id that matches no post in the list is treated as root 0, so replies to
			// missing posts become top-level entries.
			long parent = ids.contains(post.parentId()) ? post.parentId() : 0;

			childrenByParent.computeIfAbsent(
				parent, key -> new ArrayList<>()
			).add(post);
		}

		Comparator<Post> comparator = Comparator.comparing(
			Post::dateCreated
		).thenComparingLong(
			Post::id
		);

		for (List<Post> group : childrenByParent.values()) {
			group.sort(comparator);
		}

		List<Post> ordered = new ArrayList<>();
		Set<Long> visited = new HashSet<>();

		// Depth-first walk from root 0: each post is followed directly by its replies, with
		// siblings ordered by creation date and then by id.
		_addAll(childrenByParent, 0L, ordered, visited);

		for (Post post : posts) {
			if (!visited.contains(post.id())) {

				// Posts in circular parent chains are appended at the end

				ordered.add(post);
			}
		}

		return ordered;
	}

	private static void _addAll(
		Map<Long, List<Post>> childrenByParent, long parent, List<Post> ordered,
		Set<Long> visited) {

		for (Post post : childrenByParent.getOrDefault(parent, List.of())) {
			// Set.add returns false for an id already seen, which stops repeated ids and cycles
			// from being walked twice.
			if (visited.add(post.id())) {
				ordered.add(post);

				_addAll(childrenByParent, post.id(), ordered, visited);
			}
		}
	}

	private static String _block(Post post, Map<Long, Integer> numberById) {
		List<String> meta = new ArrayList<>();

		// Instant.toString is ISO-8601 in UTC, so the first ten characters are the yyyy-MM-dd
		// date.
		meta.add(post.dateCreated().toString().substring(0, 10));

		int number = numberById.get(post.id());

		// Post #1 is labelled as the original post; other posts get a reply reference only when
		// their parent is in the list.
		if (number == 1) {
			meta.add("original post");
		}
		else if (numberById.containsKey(post.parentId())) {
			meta.add("reply to #" + numberById.get(post.parentId()));
		}

		if (post.answer()) {
			meta.add("ACCEPTED ANSWER");
		}

		// Zero votes are omitted, and positive totals get an explicit sign, so 3 becomes "votes
		// +3" and -2 becomes "votes -2".
		if (post.voteTotal() != 0) {
			meta.add(
				"votes " + (post.voteTotal() > 0 ? "+" : "") +
					post.voteTotal());
		}

		return "#" + number + " " + _neutralize(post.authorName()) + " (" +
			String.join(", ", meta) + "):\n" + _neutralize(post.text()) +
				"\n\n";
	}

	/**
	 * Named entities are looked up without regard to case. Unknown names, and numeric values that
	 * overflow or are not valid code points, are kept as written.
	 */
	private static String _decode(String entity) {
		try {
			if (entity.startsWith("#x") || entity.startsWith("#X")) {
				return new String(
					Character.toChars(
						Integer.parseInt(entity.substring(2), 16)));
			}

			if (entity.startsWith("#")) {
				return new String(
					Character.toChars(Integer.parseInt(entity.substring(1))));
			}
		}
		catch (IllegalArgumentException illegalArgumentException) {
			return "&" + entity + ";";
		}

		return _ENTITIES.getOrDefault(
			entity.toLowerCase(), "&" + entity + ";");
	}

	private static Set<Long> _keep(
		List<Post> readingOrder, Map<Long, String> blockById, String title,
		int maxChars) {

		Set<Long> included = new HashSet<>();

		// 200 characters are held back for the header. For example, maxChars 4000 with a
		// 50-character title leaves 3750.
		int budget = maxChars - title.length() - 200;

		// Prefer to keep the original post, the accepted answer and the most
		// endorsed posts when the conversation is longer than the budget

		List<Post> priority = new ArrayList<>(readingOrder);

		Post original = readingOrder.isEmpty() ? null : readingOrder.get(0);

		// False sorts before true, so the first post comes first, then accepted answers, then
		// higher vote totals, then newer posts.
		priority.sort(
			Comparator.comparing(
				(Post post) -> post != original
			).thenComparing(
				(Post post) -> !post.answer()
			).thenComparing(
				Post::voteTotal, Comparator.reverseOrder()
			).thenComparing(
				Post::dateCreated, Comparator.reverseOrder()
			));

		for (Post post : priority) {
			String block = blockById.get(post.id());

			// The first post in priority order is always kept even if it exceeds the budget, so
			// the output is never empty when posts exist. A later block that is too large is
			// skipped, but smaller blocks after it can still fit.
			if ((block.length() > budget) && !included.isEmpty()) {
				continue;
			}

			included.add(post.id());

			budget -= block.length();
		}

		return included;
	}

	private static String _neutralize(String text) {
		if (text == null) {
			return "";
		}

		// Matching ignores case and allows inner whitespace, so "</ Discussion >" becomes
		// "[discussion]".
		return _TAG_PATTERN.matcher(
			text
		).replaceAll(
			"[discussion]"
		);
	}

	/**
	 * Keys are lowercase because _decode lower-cases entity names before the lookup.
	 */
	private static final Map<String, String> _ENTITIES = Map.of(
		"amp", "&", "apos", "'", "gt", ">", "lt", "<", "nbsp", " ", "quot",
		"\"");

	private static final Pattern _ENTITY_PATTERN = Pattern.compile(
		"&(#\\d+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
	/**
	 * The (?is) flags let the reluctant .*? span line breaks, and the backreference ends the match
	 * at the matching closing tag.
	 */
	private static final Pattern _SCRIPT_PATTERN = Pattern.compile(
		"(?is)<(script|style)[^>]*>.*?</\\1>");
	private static final Pattern _TAG_PATTERN = Pattern.compile(
		"(?i)<\\s*/?\\s*discussion\\s*>");

}
