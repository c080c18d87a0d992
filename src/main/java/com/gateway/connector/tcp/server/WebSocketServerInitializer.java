/*
 * Builds the pipeline of each accepted connection: HTTP decoding and aggregation, the WebSocket
 * upgrade on /ws, a handler for the remaining HTTP requests, and then the Proto codec and the
 * Proto handler.
 */
package com.gateway.connector.tcp.server;

import com.gateway.connector.proto.ProtoCodec;
import com.gateway.connector.tcp.config.ServerTransportConfig;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

public class WebSocketServerInitializer extends ChannelInitializer<SocketChannel> {
	private final ServerTransportConfig serverConfig;

	public WebSocketServerInitializer(ServerTransportConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	@Override
	protected void initChannel(SocketChannel ch) {
		ChannelPipeline pipeline = ch.pipeline();
		pipeline.addLast(new HttpServerCodec());
		// Requests whose body exceeds 65536 bytes are not passed on; HttpObjectAggregator answers
		// them with an error instead.
		pipeline.addLast(new HttpObjectAggregator(65536));
		pipeline.addLast(new WebSocketServerProtocolHandler("/ws"));
		// 不是/ws的http请求
		pipeline.addLast(new HttpServerHandler(serverConfig));
		pipeline.addLast(new ProtoCodec());
		pipeline.addLast(new WebSocketServerHandler(serverConfig));
	}
}
