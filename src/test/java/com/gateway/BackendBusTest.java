package com.gateway;

import static com.gateway.GatewayClient.await;
import static com.gateway.GatewayClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.server.WebSocketServer;
import com.gateway.invoke.gw.GWApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logins and requests through the login service on the bus (login=true), images, pushes, session status. */
class BackendBusTest {
	static WebSocketServer server;

	@BeforeAll
	static void start() throws Exception {
		// TradeSvr passes the whitelist but is not on the bus
		Path whiteList = Files.createTempFile("whitelist", ".txt");
		// Works on a temp copy so conf/whitelist.txt is left unchanged; the entry lands on its own
		// line only if that file ends with a newline.
		Files.writeString(whiteList, Files.readString(Paths.get("conf/whitelist.txt")) + "tradesvr,order\n");
		server = GatewayClient.startGateway("whiteListPath", whiteList.toString());
	}

	@AfterAll
	static void stop() {
		server.shutdown();
	}

	static Proto loginAlice(GatewayClient client) throws InterruptedException {
		return client.login("{\"userName\":\"alice\",\"pwd\":\"wonderland\"}");
	}

	static JSONObject userInfo(String sid) {
		return new JSONObject().fluentPut("method", "userInfo").fluentPut("parameter", new JSONObject().fluentPut("sid", sid));
	}

	@Test
	void loginIsCheckedByTheLoginService() throws Exception {
		String sid;
		try (GatewayClient client = new GatewayClient(server)) {
			Proto reply = loginAlice(client);
			sid = reply.getSessionId();
			assertEquals(sid, json(reply).getString("sid"));
			assertEquals(0, json(reply).getIntValue("Code"));
			assertEquals("alice", server.getServerConfig().getTcpConnector().getTcpSessionManager().getSession(sid).getUserName());
		}
		try (GatewayClient client = new GatewayClient(server)) {
			Proto reply = client.login("{\"userName\":\"alice\",\"pwd\":\"wrong\"}");
			// A refused login gets an empty session id, and nothing is registered under it.
			assertEquals("", reply.getSessionId());
			assertEquals(1001, json(reply).getIntValue("Code"));
			assertFalse(server.getServerConfig().getTcpConnector().exist(""));
		}
		// Reconnecting with the earlier sid and an empty body resumes the session without a
		// password.
		try (GatewayClient client = new GatewayClient(server)) {
			client.sessionId = sid;
			Proto reply = client.login("");
			assertEquals(sid, reply.getSessionId());
			assertEquals("alice", json(reply).getString("user_id"));
			assertTrue(server.getServerConfig().getTcpConnector().exist(sid));
		}
	}

	@Test
	void requestsReachTheBackendSyncAndAsync() throws Exception {
		try (GatewayClient client = new GatewayClient(server)) {
			String sid = loginAlice(client).getSessionId();
			// syncFlag lives on the shared server config, so it is switched back before the async
			// half.
			server.getServerConfig().setSyncFlag(true);
			assertEquals("alice", client.request("LoginSvr", "SYS.ATS.LOGIN", userInfo(sid)).getString("user_id"));
			server.getServerConfig().setSyncFlag(false);
			int seq = client.sendRequest("LoginSvr", "SYS.ATS.LOGIN", userInfo(sid));
			Proto reply = client.receive();
			assertEquals(seq, reply.getSeq());
			assertEquals("alice", json(reply).getString("user_id"));
			// The same 1003 comes back for a whitelisted server off the bus, an empty body and a
			// body that is not JSON.
			assertEquals(1003, client.request("TradeSvr", "order", new JSONObject()).getIntValue("Code"));
			client.send(3, 0, "");
			assertEquals(1003, json(client.receive()).getIntValue("Code"));
			client.send(3, 0, "order");
			assertEquals(1003, json(client.receive()).getIntValue("Code"));
		}
	}

	@Test
	void subscriptionsGetTheirImage() throws Exception {
		try (GatewayClient alice = new GatewayClient(server); GatewayClient bob = new GatewayClient(server)) {
			loginAlice(alice);
			// The image's content is itself a JSON string listing the services on the bus.
			alice.sendRequest("gateway", "subscribe", "gateway.serverStatus");
			assertEquals(JSON.parseObject("{\"topic\":\"gateway.serverStatus\",\"content\":\"{\\\"LoginSvr\\\":1}\"}"),
					notification(alice));

			// bob logs in before alice subscribes, so his login must reach her as the
			// subscription's image.
			String bobSid = bob.login("{\"userName\":\"bob\",\"pwd\":\"builder\"}").getSessionId();
			alice.sendRequest("LoginSvr", "subscribe", "SYS.ATS.LOGIN");
			JSONObject image = notification(alice);
			assertEquals("SYS.ATS.LOGIN", image.getString("topic"));
			JSONObject event = image.getJSONObject("content");
			assertEquals("login", event.getString("type"));
			assertEquals(bobSid, event.getString("sid"));
		}
	}

	/** the next notification (format 2), passing over the subscription's reply */
	static JSONObject notification(GatewayClient client) throws InterruptedException {
		// Skips every frame that is not format 2; it fails only when receive times out.
		Proto proto = client.receive();
		return proto.getFormat() == 2 ? json(proto) : notification(client);
	}

	@Test
	void logoutIsPushedToItsSession() throws Exception {
		try (GatewayClient client = new GatewayClient(server)) {
			String sid = loginAlice(client).getSessionId();
			JSONObject logout = new JSONObject().fluentPut("method", "logout").fluentPut("parameter", new JSONObject().fluentPut("sid", sid));
			client.sendRequest("LoginSvr", "SYS.ATS.LOGIN", logout);
			JSONObject push = notification(client);
			assertEquals("SYS.ATS.LOGIN", push.getString("topic"));
			assertEquals("logout", push.getJSONObject("content").getString("type"));
		}
	}

	static boolean online(String userName) {
		// Asks the login service over the bus directly, not through a WebSocket client.
		String status = GWApi.requestSync("LoginSvr", "SessionStatus", "{\"userNames\":[],\"status\":1}", "");
		return JSON.parseObject(status).getJSONArray("userNames").contains(userName);
	}

	@Test
	void loginServiceKnowsWhoIsOnline() throws Exception {
		try (GatewayClient client = new GatewayClient(server)) {
			loginAlice(client);
			await(() -> online("alice"));
		}
		// Closing the client must in time take alice off the login service's online list.
		await(() -> !online("alice"));
	}

	@Test
	void onlyServicesOnTheBusAreOnline() {
		assertTrue(GWApi.isOnline("LoginSvr"));
		assertFalse(GWApi.isOnline("TradeSvr"));
	}
}
