/*
 * Answers a client once the backend replies: logs the reply, puts it as UTF-8 into the body of the
 * request packet this callback holds, and sends that packet to the given session, so cmd, seq and
 * the other request fields come back unchanged.
 */
package com.gateway.invoke.gw;

import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.TcpConnector;
import com.gateway.connector.tcp.client.IMessage;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后端异步应答：放入请求包的body，发回该会话
 */
public class RspCallBack implements IMessage<String> {
	private static final Logger logger = LoggerFactory.getLogger(RspCallBack.class);

	private final Proto proto;
	private final String serverName;
	private final String topic;
	private final TcpConnector tcpConnector;

	public RspCallBack(Proto proto, String serverName, String topic, TcpConnector tcpConnector) {
		this.proto = proto;
		this.serverName = serverName;
		this.topic = topic;
		this.tcpConnector = tcpConnector;
	}

	@Override
	public void onMessage(String sid, String content) {
		logger.info("{}[{}]->response {}:{}", serverName, topic, sid, content);
		// A callback built without a packet only logs.
		if (proto == null) {
			return;
		}
		proto.setBody(content.getBytes(StandardCharsets.UTF_8));
		try {
			// A session that closed in the meantime makes send throw; the error is logged and the
			// reply is dropped.
			tcpConnector.send(sid, proto);
		} catch (Exception e) {
			logger.error("response to {} error", sid, e);
		}
	}
}
