/*
 * Passes each decoded Proto from a WebSocket client to the proxy's invoke and writes the returned
 * packet back. A CONNECT result registers a session for this channel and stores its id on the
 * channel. When the channel goes inactive, that id is used to drop the session and its topic
 * subscriptions.
 */
package com.gateway.connector.tcp.server;

import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.config.ServerTransportConfig;
import com.gateway.message.MessageWrapper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.AttributeKey;

public class WebSocketServerHandler extends SimpleChannelInboundHandler<Proto> {
	/**
	 * The id is set only on CONNECT, so a channel that never logged in has none and leaves nothing
	 * to clean up.
	 */
	private static final AttributeKey<String> SESSION_ID = AttributeKey.valueOf("sessionId");

	private final ServerTransportConfig serverConfig;

	public WebSocketServerHandler(ServerTransportConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Proto proto) {
		MessageWrapper wrapper = serverConfig.getProxy().invoke(serverConfig.createSystemMessage(ctx.channel()), proto);
		if (wrapper == null) {// 结果稍后经TcpConnector.send返回
			return;
		}
		if (wrapper.getProtocol() == MessageWrapper.MessageProtocol.CONNECT) {
			// The session is registered before the reply is written, so the client can already be
			// reached through send once it sees its login reply.
			serverConfig.getTcpConnector().connect(wrapper.getSessionId(), ctx.channel(), wrapper.getUserName());
			ctx.channel().attr(SESSION_ID).set(wrapper.getSessionId());
		}
		ctx.writeAndFlush(wrapper.getBody());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		String sessionId = ctx.channel().attr(SESSION_ID).get();
		if (sessionId != null) {
			serverConfig.getTcpConnector().close(sessionId);
			// Subscriptions are also cleared by session id, so a closed connection leaves nothing
			// behind in the topic manager.
			serverConfig.getNotifyProxy().getTopicManager().clear(sessionId);
		}
		super.channelInactive(ctx);
	}
}
