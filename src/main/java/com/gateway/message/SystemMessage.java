/*
 * Built for each message by ServerTransportConfig.createSystemMessage and passed to the proxy with
 * the packet; its fields are set once in the constructor.
 */
package com.gateway.message;

/**
 * 连接信息：客户端地址，以及连接种类（是否经登录服务登录、是否同步请求后端）
 */
public class SystemMessage {
	private String remoteAddress;
	private boolean login;
	private boolean syncFlag;

	public SystemMessage(String remoteAddress, boolean login, boolean syncFlag) {
		this.remoteAddress = remoteAddress;
		this.login = login;
		this.syncFlag = syncFlag;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public boolean isLogin() {
		return login;
	}

	public boolean isSyncFlag() {
		return syncFlag;
	}
}
