/*
 * Runs a Netty NIO server that listens on the configured port and hands every accepted channel to
 * a WebSocketServerInitializer built from the server config. setPort and setServerConfig must be
 * called before init, because init reads both when it builds the bootstrap and binds. init blocks
 * until the bind finishes. The boss and worker event-loop groups are created once in the
 * constructor and released by shutdown, so after shutdown this instance cannot be started again.
 */
package com.gateway.connector.tcp.server;

import com.gateway.connector.tcp.config.ServerTransportConfig;
import com.gateway.exception.InitErrorException;
import com.gateway.utils.ThreadNameFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketServer {

	private static final Logger logger = LoggerFactory
			.getLogger(WebSocketServer.class);

	private ServerTransportConfig serverConfig;
	private int port;

	public ServerTransportConfig getServerConfig() {
		return serverConfig;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Boss threads are twice the processor count and worker threads four times it, e.g. 16 and 32
	 * on an 8-core machine.
	 */
	private static final int BIZ_GROUP_SIZE = Runtime.getRuntime()
			.availableProcessors() * 2; // 默认

	private static final int BIZ_THREAD_SIZE = Runtime.getRuntime()
			.availableProcessors() * 4; // 默认

	private final EventLoopGroup bossGroup;
	private final EventLoopGroup workerGroup;

	/**
	 * Thread names use getClass().getSimpleName(), so a subclass's threads carry the subclass name
	 * plus Boss or Worker.
	 */
	public WebSocketServer() {
		bossGroup = new NioEventLoopGroup(BIZ_GROUP_SIZE, // boss
				new ThreadNameFactory(getClass().getSimpleName() + " Boss"));
		workerGroup = new NioEventLoopGroup(BIZ_THREAD_SIZE, // work
				new ThreadNameFactory(getClass().getSimpleName() + " Worker"));
	}

	public void init() throws Exception {
		logger.info("start websocket server ...");

		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup);
		bootstrap.channel(NioServerSocketChannel.class);
		// The initializer keeps the config reference held at this moment, so a later
		// setServerConfig call does not reach the running pipeline.
		bootstrap.childHandler(new WebSocketServerInitializer(serverConfig));

		// SO_REUSEADDR lets the listening socket rebind a port still in TIME_WAIT, and TCP_NODELAY
		// on each accepted channel sends small frames without Nagle batching.
		bootstrap.option(ChannelOption.SO_REUSEADDR, Boolean.TRUE).childOption(
				ChannelOption.TCP_NODELAY, true);

		// The pooled allocator is built with preferDirect false, so accepted channels get pooled
		// heap buffers.
		bootstrap.childOption(ChannelOption.ALLOCATOR, new PooledByteBufAllocator(false));
		logger.info("start websocket server at port[" + this.port + "].");

		// sync() waits for the bind and rethrows its failure, so a port already in use makes init
		// throw here.
		ChannelFuture future = bootstrap.bind(port).sync();

		// The future has already completed at this point, so Netty calls the listener at once and
		// on success it logs the bound port.
		future.addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future)
					throws Exception {
				if (future.isSuccess()) {
					logger.info("websocket server have success bind to "
							+ WebSocketServer.this.port);
				} else {
					logger.error("websocket server fail bind to "
							+ WebSocketServer.this.port);
					throw new InitErrorException(
							"websocket server start fail !", future.cause());
				}
			}
		});

	}

	/**
	 * shutdownGracefully only starts the shutdown and returns, so the end message is logged before
	 * the event-loop threads have stopped.
	 */
	public void shutdown() {
		logger.info("shutdown websocket server ...");
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
		logger.info("shutdown websocket server end.");
	}

	public void setServerConfig(ServerTransportConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
