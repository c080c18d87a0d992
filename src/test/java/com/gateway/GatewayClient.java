package com.gateway;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test client: frames in the gateway's layout over the JDK's WebSocket, and the gateway's start on a free port.
 */
class GatewayClient implements WebSocket.Listener, AutoCloseable {
	final BlockingQueue<Proto> received = new LinkedBlockingQueue<Proto>();
	private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
	private final WebSocket webSocket;
	private int seq;
	String sessionId = "";

	/** conf/gateway.properties on a free port, with the given key, value pairs over it */
	static WebSocketServer startGateway(String... overrides) throws Exception {
		Properties properties = new Properties();
		// The free port is read while the socket is open, then released for the gateway to bind.
		try (InputStream in = new FileInputStream("conf/gateway.properties"); ServerSocket socket = new ServerSocket(0)) {
			properties.load(in);
			properties.setProperty("port", String.valueOf(socket.getLocalPort()));
		}
		// overrides are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < overrides.length; i += 2) {
			properties.setProperty(overrides[i], overrides[i + 1]);
		}
		return Main.start(properties);
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, then asserts once more.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	GatewayClient(WebSocketServer server) throws Exception {
		webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://localhost:" + server.getPort() + "/ws"), this).get(5, TimeUnit.SECONDS);
	}

	/** sends a frame, returns its seq */
	int send(int cmd, int format, String body) {
		byte[] sid = sessionId.getBytes(StandardCharsets.UTF_8);
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		// Big-endian layout: cmd int, format short, seq int, sid length short, sid, body; 12
		// header bytes, so sid "ab" with body "x" gives 15 bytes.
		ByteBuffer frame = ByteBuffer.allocate(12 + sid.length + content.length);
		// seq is incremented first, so the first frame sent carries 1.
		frame.putInt(cmd).putShort((short) format).putInt(++seq).putShort((short) sid.length).put(sid).put(content);
		// flip makes the written bytes readable; join waits until the frame has gone out.
		webSocket.sendBinary(frame.flip(), true).join();
		return seq;
	}

	Proto receive() throws InterruptedException {
		Proto proto = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(proto, "no frame came");
		return proto;
	}

	static JSONObject json(Proto proto) {
		return JSON.parseObject(new String(proto.getBody(), StandardCharsets.UTF_8));
	}

	/** cmd 0; keeps the reply's sessionId */
	Proto login(String body) throws InterruptedException {
		send(0, 0, body);
		Proto reply = receive();
		// A refused login sets sessionId to empty, so later frames go out without a session.
		sessionId = reply.getSessionId();
		return reply;
	}

	/** cmd 3 with a JSON request, returns its seq */
	int sendRequest(String serverName, String method, Object content) {
		return send(3, 0, new JSONObject().fluentPut("serverName", serverName).fluentPut("method", method)
				.fluentPut("content", content).toJSONString());
	}

	/** cmd 3 with a JSON request, returns the next frame */
	JSONObject request(String serverName, String method, Object content) throws InterruptedException {
		// Returns whatever frame comes next, so an unread earlier push would be taken as this
		// reply.
		sendRequest(serverName, method, content);
		return json(receive());
	}

	@Override
	public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		partial.writeBytes(bytes);
		if (last) {
			ByteBuffer frame = ByteBuffer.wrap(partial.toByteArray());
			partial.reset();
			Proto proto = new Proto();
			proto.setCmd(frame.getInt());
			proto.setFormat(frame.getShort());
			proto.setSeq(frame.getInt());
			byte[] sid = new byte[frame.getShort()];
			frame.get(sid);
			proto.setSessionId(new String(sid, StandardCharsets.UTF_8));
			proto.setBody(new byte[frame.remaining()]);
			frame.get(proto.getBody());
			received.add(proto);
		}
		// Without this request the JDK WebSocket delivers no further messages.
		webSocket.request(1);
		return null;
	}

	@Override
	public void close() {
		webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}
}
