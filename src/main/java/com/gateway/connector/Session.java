/*
 * Immutable record of a logged-in connection: the id that TcpSessionManager keys it by, the Netty
 * channel that TcpConnector writes to, and the user name that send returns.
 */
package com.gateway.connector;

import io.netty.channel.Channel;

/**
 * 已登录的连接
 */
public class Session {
	private final String sessionId;
	private final Channel channel;
	private final String userName;

	public Session(String sessionId, Channel channel, String userName) {
		this.sessionId = sessionId;
		this.channel = channel;
		this.userName = userName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Channel getChannel() {
		return channel;
	}

	public String getUserName() {
		return userName;
	}
}
