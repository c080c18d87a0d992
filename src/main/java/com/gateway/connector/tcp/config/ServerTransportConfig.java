/*
 * Settings shared by the channel handlers: the connector, the API proxy and the notification
 * proxy, together with the login and syncFlag switches that are copied into a SystemMessage for
 * each message.
 */
package com.gateway.connector.tcp.config;

import com.gateway.connector.tcp.TcpConnector;
import com.gateway.invoke.ApiProxy;
import com.gateway.message.SystemMessage;
import com.gateway.notify.NotifyProxy;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public class ServerTransportConfig {
	private final TcpConnector tcpConnector;
	private final ApiProxy proxy;
	private final NotifyProxy notifyProxy;
	// 登录是否经登录服务
	private boolean login = false;
	// 是否同步请求后端
	private boolean syncFlag = false;

	public ServerTransportConfig(TcpConnector tcpConnector, ApiProxy proxy, NotifyProxy notifyProxy) {
		this.tcpConnector = tcpConnector;
		this.proxy = proxy;
		this.notifyProxy = notifyProxy;
	}

	public TcpConnector getTcpConnector() {
		return tcpConnector;
	}

	public ApiProxy getProxy() {
		return proxy;
	}

	public NotifyProxy getNotifyProxy() {
		return notifyProxy;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public void setSyncFlag(boolean syncFlag) {
		this.syncFlag = syncFlag;
	}

	public SystemMessage createSystemMessage(Channel channel) {
		InetSocketAddress address = (InetSocketAddress) channel.remoteAddress();
		return new SystemMessage(address.getAddress().getHostAddress(), login, syncFlag);
	}
}
