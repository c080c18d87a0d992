/*
 * Handles plain HTTP requests that get past the WebSocket upgrade handler. Each request body is
 * wrapped in a cmd 3 Proto and handed to the proxy's invokeAsync together with an HttpCallBack. A
 * returned MessageWrapper is answered at once; a null result leaves the answer to that callback.
 * Either way the answer is a 200 JSON response, and the connection is closed after the write.
 */
package com.gateway.connector.tcp.server;

import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.client.IMessage;
import com.gateway.connector.tcp.config.ServerTransportConfig;
import com.gateway.message.MessageWrapper;
import com.gateway.utils.SeqUtils;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;

/**
 * http请求：作为业务请求(cmd 3)异步转发到后端
 */
public class HttpServerHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
	private final ServerTransportConfig serverConfig;

	public HttpServerHandler(ServerTransportConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
		Proto proto = new Proto();
		// The packet has no session (an empty id) and format 0; seq comes from the process-wide
		// counter, so each request gets a new number.
		proto.setCmd(3);
		proto.setFormat((short) 0);
		proto.setSeq(SeqUtils.getSeq());
		proto.setSessionId("");
		// getBytes copies the aggregated body, so the Proto does not depend on the request buffer
		// that SimpleChannelInboundHandler releases after channelRead0.
		proto.setBody(ByteBufUtil.getBytes(request.content()));
		HttpCallBack callBack = new HttpCallBack(ctx, request);
		MessageWrapper wrapper = serverConfig.getProxy().invokeAsync(serverConfig.createSystemMessage(ctx.channel()),
				proto, callBack);
		if (wrapper != null) {
			// An immediate answer is the UTF-8 text of the returned packet's body, sent through
			// the same callback so that both paths build the same kind of response.
			callBack.onMessage(wrapper.getSessionId(), new String(wrapper.getBody().getBody(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Each call writes one complete 200 response with a JSON content type; the sid argument is not
	 * used.
	 */
	public static class HttpCallBack implements IMessage<String> {
		private final ChannelHandlerContext ctx;
		private final HttpRequest request;

		public HttpCallBack(ChannelHandlerContext ctx, HttpRequest request) {
			this.ctx = ctx;
			this.request = request;
		}

		public HttpRequest getRequest() {
			return request;
		}

		@Override
		public void onMessage(String sid, String content) {
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
					Unpooled.copiedBuffer(content, StandardCharsets.UTF_8));
			response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
			// Content-Length is the UTF-8 byte count of the content, e.g. 2 for the single
			// character é.
			response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
			// The CLOSE listener closes the connection once the write completes, so each HTTP
			// connection carries one answer.
			ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
