/*
 * Matches a topic against a pattern segment by segment.
 */
package com.gateway.utils;

/**
 * topic以"."分段：*匹配一段，**匹配其后任意段
 */
public class TopicUtils {

	public static boolean isWildcard(String topic) {
		return topic.contains("*");
	}

	public static boolean matchTopic(String pattern, String topic) {
		if (!isWildcard(pattern)) {
			return pattern.equals(topic);
		}
		String[] patterns = pattern.split("\\.");
		String[] topics = topic.split("\\.");
		// Example: news.* matches news.sport but not news or news.sport.live; news.** matches
		// news.sport.live, and because ** ends the check, it matches news itself too.
		for (int i = 0; i < patterns.length; i++) {
			if ("**".equals(patterns[i])) {
				return true;
			}
			if (i >= topics.length || !("*".equals(patterns[i]) || patterns[i].equals(topics[i]))) {
				return false;
			}
		}
		return patterns.length == topics.length;
	}
}
