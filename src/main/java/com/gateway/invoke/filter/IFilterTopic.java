/*
 * Lets a component claim one backend topic and receive the content pushed on it.
 */
package com.gateway.invoke.filter;

/**
 * 过滤后端推送的消息：topic匹配getFilterTopic()的消息交给onMessage
 */
public interface IFilterTopic {
	String getFilterTopic();

	void onMessage(String topic, String content);
}
