/*
 * Result of handling one packet: the protocol kind, the session id, the packet to write back and,
 * for a CONNECT, the user name that WebSocketServerHandler registers the session under.
 */
package com.gateway.message;

import com.gateway.connector.proto.Proto;

/**
 * 处理结果：协议种类、会话与要回写的消息包
 */
public class MessageWrapper {

	public enum MessageProtocol {
		/**
		 * In WebSocketServerHandler only CONNECT gets special handling; for the other kinds the
		 * packet is just written back.
		 */
		CONNECT, NO_CONNECT, HEART_BEAT, REPLY
	}

	private MessageProtocol protocol;
	private String sessionId;
	private Proto body;
	private String userName;

	public MessageWrapper(MessageProtocol protocol, String sessionId, Proto body) {
		this.protocol = protocol;
		this.sessionId = sessionId;
		this.body = body;
	}

	public MessageProtocol getProtocol() {
		return protocol;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Proto getBody() {
		return body;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
