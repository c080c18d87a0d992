/*
 * Starts a gateway with login set to false and drives it through WebSocket clients from
 * GatewayClient: logging in with only a user name, heartbeats, topic subscriptions and
 * notifications, and closing. It also reaches into the running server through its config, using
 * the session manager and the topic manager to check the state left behind.
 */
package com.gateway;

import static com.gateway.GatewayClient.await;
import static com.gateway.GatewayClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.TcpSessionManager;
import com.gateway.connector.tcp.server.WebSocketServer;
import com.gateway.invoke.TopicManager;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Anonymous sessions (login=false): login, heartbeat, subscriptions and notifications, close. */
class WebSocketTransportTest {
	static WebSocketServer server;

	@BeforeAll
	static void start() throws Exception {
		server = GatewayClient.startGateway("login", "false");
	}

	@AfterAll
	static void stop() {
		server.shutdown();
	}

	/**
	 * Reaches the live TcpSessionManager through the server's config, the same instance the
	 * connector registers sessions in.
	 */
	static TcpSessionManager sessions() {
		return server.getServerConfig().getTcpConnector().getTcpSessionManager();
	}

	static TopicManager topics() {
		return server.getServerConfig().getNotifyProxy().getTopicManager();
	}

	@Test
	void anonymousLoginOpensASession() throws Exception {
		try (GatewayClient client = new GatewayClient(server)) {
			// A login reply has cmd 0 and a non-empty session id, and the session is registered
			// under the user name from the login body.
			Proto reply = client.login("{\"userName\":\"u1\"}");
			assertEquals(0, reply.getCmd());
			assertFalse(reply.getSessionId().isEmpty());
			assertEquals("u1", sessions().getSession(reply.getSessionId()).getUserName());
		}
	}

	@Test
	void heartbeatComesBackAndOtherFormatsGetNoAnswer() throws Exception {
		try (GatewayClient client = new GatewayClient(server)) {
			client.login("{\"userName\":\"u2\"}");
			// A request with format 1 goes first; the next packet read must be the heartbeat
			// reply, which shows that this request got no answer.
			client.send(3, 1, "{\"serverName\":\"gateway\",\"method\":\"subscribe\",\"content\":\"news\"}");
			// A heartbeat is cmd 2; its reply echoes cmd, seq, the session id and the ping body.
			int seq = client.send(2, 0, "ping");
			Proto reply = client.receive();
			assertEquals(2, reply.getCmd());
			assertEquals(seq, reply.getSeq());
			assertEquals(client.sessionId, reply.getSessionId());
			assertEquals("ping", new String(reply.getBody()));
		}
	}

	@Test
	void subscribersReceiveNotificationsUntilTheyUnsubscribe() throws Exception {
		try (GatewayClient a = new GatewayClient(server); GatewayClient b = new GatewayClient(server)) {
			a.login("{\"userName\":\"a\"}");
			b.login("{\"userName\":\"b\"}");
			// Subscribe answers carry Code as the string 0000, while a notify answer carries the
			// number 0.
			assertEquals("0000", a.request("gateway", "subscribe", "news.*").getString("Code"));
			assertEquals("0000", a.request("gateway", "subscribe", "weather").getString("Code"));

			JSONObject notify = new JSONObject().fluentPut("topic", "news.sport").fluentPut("content", "goal");
			// The sender gets only Code 0 and Msg Success; subscriber a, through news.*, gets a
			// cmd 3, format 2 push whose JSON equals the notify body.
			assertEquals(new JSONObject().fluentPut("Code", 0).fluentPut("Msg", "Success"), b.request("gateway", "notify", notify));
			Proto notification = a.receive();
			assertEquals(3, notification.getCmd());
			assertEquals(2, notification.getFormat());
			assertEquals(notify, json(notification));
			b.request("gateway", "notify", new JSONObject().fluentPut("topic", "weather").fluentPut("content", "sun"));
			// The exact subscription to weather delivers as well.
			assertEquals("sun", json(a.receive()).getString("content"));

			// After unsubscribing news.*, news.sport no longer reaches a, news.sport.live never
			// matched it, and nothing is sent on weather, so half a second of silence is expected.
			a.request("gateway", "unsubscribe", "news.*");
			b.request("gateway", "notify", notify);
			b.request("gateway", "notify", new JSONObject().fluentPut("topic", "news.sport.live").fluentPut("content", "x"));
			assertNull(a.received.poll(500, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	void closedConnectionLeavesNoSessionNorSubscriptions() throws Exception {
		GatewayClient client = new GatewayClient(server);
		String sid = client.login("{\"userName\":\"u3\"}").getSessionId();
		client.request("gateway", "subscribe", "news.*");
		client.request("gateway", "subscribe", "weather");
		// close runs outside try-with-resources so that the check follows it; the check goes
		// through await because the server handles the close on its own thread, after which the
		// session and both the exact and wildcard topic maps must be free of the id.
		client.close();
		await(() -> sessions().getSession(sid) == null && !topics().getTopics().containsKey(sid)
				&& !topics().getTopicsWildCard().containsKey(sid));
	}
}
