/*
 * Thin layer over TcpSessionManager that registers a session for a channel, removes it, and writes
 * a Proto to the channel found by session id.
 */
package com.gateway.connector.tcp;

import com.gateway.connector.Session;
import com.gateway.connector.proto.Proto;

import io.netty.channel.Channel;

/**
 * 按sessionId向客户端连接发送消息
 */
public class TcpConnector {
	private TcpSessionManager tcpSessionManager;

	public TcpSessionManager getTcpSessionManager() {
		return tcpSessionManager;
	}

	public void setTcpSessionManager(TcpSessionManager tcpSessionManager) {
		this.tcpSessionManager = tcpSessionManager;
	}

	public boolean exist(String sessionId) {
		return tcpSessionManager.getSession(sessionId) != null;
	}

	/**
	 * @return 该会话的用户名
	 */
	public String send(String sessionId, Proto proto) {
		// An unknown id throws IllegalStateException, which RspCallBack catches; writeAndFlush is
		// asynchronous, so returning the user name does not mean the write has completed.
		Session session = tcpSessionManager.getSession(sessionId);
		if (session == null) {
			throw new IllegalStateException("session " + sessionId + " not exist");
		}
		session.getChannel().writeAndFlush(proto);
		return session.getUserName();
	}

	public void connect(String sessionId, Channel channel, String userName) {
		// Adding the session fires sessionCreated on every registered listener before this
		// returns.
		tcpSessionManager.addSession(new Session(sessionId, channel, userName));
	}

	public void close(String sessionId) {
		tcpSessionManager.removeSession(sessionId);
	}
}
