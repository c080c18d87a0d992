/*
 * Mutable packet exchanged with clients: ProtoCodec maps it to and from binary WebSocket frames,
 * the handlers fill in its fields, and RspCallBack reuses a request's packet for the reply by
 * replacing only its body.
 */
package com.gateway.connector.proto;

/**
 * 客户端与网关之间的消息包
 */
public class Proto {
	private int cmd;
	private short format;
	private int seq;
	private String sessionId;
	private byte[] body;

	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public short getFormat() {
		return format;
	}

	public void setFormat(short format) {
		this.format = format;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
