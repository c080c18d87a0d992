/*
 * Checks TopicUtils.matchTopic on dot-separated topics: a single star stands for exactly one
 * segment, a double star takes all remaining segments, and plain segments must match one for one.
 */
package com.gateway.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TopicUtilsTest {

	@Test
	void starMatchesOneSegmentAndDoubleStarTheRest() {
		assertTrue(TopicUtils.matchTopic("**", "news.sport.live"));
		assertTrue(TopicUtils.matchTopic("news.*", "news.sport"));
		assertFalse(TopicUtils.matchTopic("news.*", "news.sport.live"));
		// A star must consume a segment, so a topic that runs out first does not match.
		assertFalse(TopicUtils.matchTopic("news.*", "news"));
		assertTrue(TopicUtils.matchTopic("news.**", "news.sport.live"));
		assertTrue(TopicUtils.matchTopic("*.sport", "news.sport"));
		assertFalse(TopicUtils.matchTopic("*.sport", "news.weather"));
		assertTrue(TopicUtils.matchTopic("news.sport", "news.sport"));
		assertFalse(TopicUtils.matchTopic("news", "news.sport"));
	}
}
